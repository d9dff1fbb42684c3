-- Processing records of the effect-range analyses (EffectRangeProcessLogger): one row per rule
-- applied to an order row, written in batches by EffectRangeProcessRecordOutput.
CREATE TABLE IF NOT EXISTS t_pdm_effectrangerecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbomchange CHAR(1) NOT NULL,
    fecobillid BIGINT NOT NULL,
    fecoentryid BIGINT NOT NULL,
    ftargetentity VARCHAR(50) NOT NULL,
    ftargetid BIGINT NOT NULL,
    ftargetentryid BIGINT NOT NULL,
    frule VARCHAR(255),
    fcreatetime TIMESTAMP
);
