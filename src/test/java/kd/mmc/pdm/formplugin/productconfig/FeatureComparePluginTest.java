/*
 * Opens the feature compare form on record 102 with source 101 from a freshly loaded fixture. It
 * checks the two column headers that are announced, with the earlier backup's time on data1. It
 * then checks that the entry grid lists only the features whose values differ.
 */
package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Runner;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;
import kd.bos.stub.Store;

class FeatureComparePluginTest {

    @Test
    void theOlderBackupGoesLeftAndOnlyDifferencesAreListed() throws IOException {
        Store.clear();
        Screen.take();
        Runner.loadData(new File("src/test/resources/productconfig/featurecompare.json"));
        FormView v = Runner.open("pdm_featurecompare", List.of("pk:102", "param:source=101"));
        assertEquals(List.of("[pdm_featurecompare] entryentity.data1 header=2026-03-01 10:00:00",
            "[pdm_featurecompare] entryentity.data2 header=2026-03-02 09:30:00"), Screen.take());
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            // Each row is flattened to number|left|right|op so that one list comparison checks
            // both order and content; a missing side shows as nothing between the bars.
            rows.add(r.getString("featureid.number") + "|" + r.getString("data1") + "|" + r.getString("data2") + "|" + r.getString("op"));
        }
        // In these rows B marks a value present on both sides, C a value only on the left and A a
        // value only on the right.
        assertEquals(List.of("SIZE|Large|X-Large|B", "VOLT|110 V||C", "TRIM||Chrome|A"), rows);
    }
}
