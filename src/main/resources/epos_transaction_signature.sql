-- The table that LectureBlob stores signatures in: the image in ets_signature_image (sColumn),
-- the signature data as text in ets_signature_in_decimal.
CREATE TABLE epos_transaction_signature (
    ets_transaction_id       NUMBER,
    ets_signature_image      BLOB,
    ets_signature_in_decimal CLOB
);
