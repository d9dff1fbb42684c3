/*
 * Stand-in support (not part of the host's API): the host's FormService. batchInvokeAction runs
 * the client actions of a JSON batch on the open form of the page id; a "click" action clicks
 * the control of its key. It answers the (empty) list of client commands.
 */
package kd.bos.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormService {

    public String batchInvokeAction(String pageId, String actions) {
        FormView view = FormView.views().get(pageId);
        JSONArray list = JSONArray.parseArray(actions);
        for (int i = 0; view != null && i < list.size(); i++) {
            JSONObject a = list.getJSONObject(i);
            if ("click".equals(a.getString("methodName"))) {
                view.click(a.getString("key"));
            }
        }
        return "[]";
    }
}
