package cc.privarel.travel.payment;

/**
 * Reads the answer of the Alipay cashier, "resultStatus={9000};result={...};memo={...}" (the
 * parts in any order). Status 9000 is paid, 8000 waiting for confirmation, 6001 cancelled.
 */
public class PayResult {

    private static final String[] KEYS = {"resultStatus", "result", "memo"};

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        resultStatus = valueOf(rawResult, "resultStatus");
        result = valueOf(rawResult, "result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    /**
     * The text between "key={" and the last "}" before the next part; "" when the part is missing.
     * The value may itself hold braces and semicolons.
     */
    private static String valueOf(String raw, String key) {
        if (raw == null) {
            return "";
        }
        String prefix = key + "={";
        int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
        if (start < 0) {
            return "";
        }
        start = raw.indexOf(prefix, start) + prefix.length();
        int end = raw.length();
        for (String other : KEYS) {
            int next = raw.indexOf(";" + other + "={", start);
            if (next >= 0 && next < end) {
                end = next;
            }
        }
        int close = raw.lastIndexOf('}', end - 1);
        return close >= start ? raw.substring(start, close) : "";
    }
}
