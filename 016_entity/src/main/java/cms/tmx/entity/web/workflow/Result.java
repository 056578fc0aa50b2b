/*
 * Maps workflow result codes to constants in both directions: getResult turns a code string into a
 * constant, and getValue gives the code back. toString does not return the constant name; it loads
 * an MxNode for "op_result" with the code and returns that node's value.
 */
package cms.tmx.entity.web.workflow;

import cms.tmx.javafx.MxNode;

public enum Result {

    START("99"),
    CANCEL("100"),
    FINISH("105"),
    UPLOAD_OA("0"),
    UPLOAD_CONTRACT("1"),
    APPROVE("2"),
    REJECT("3"),
    CONFIRM("4"),
    EXECUTE("5"),
    CHECK_APPROVE("6"),
    CHECK_REJECT("7"),
    COMMONE_EXECUTE("8"),
    COMMON_REJECT("9"),
    COMMON_APPLY_CANCEL("10"),
    COMMON_APPROVE_CANCEL("11");

    private String value;
    /**
     * Returns null for any code not listed, for example "12"; a null code throws
     * NullPointerException, because a switch on a String calls hashCode on it.
     */
    public static Result getResult(String code) {
        switch(code) {
            case "0" :
                return Result.UPLOAD_OA ;
            case "1" :
                return Result.UPLOAD_CONTRACT;
            case "2" :
                return Result.APPROVE;
            case "3" :
                return Result.REJECT;
            case "4" :
                return Result.CONFIRM;
            case "5" :
                return Result.EXECUTE;
            case "6" :
                return Result.CHECK_APPROVE;
            case "7" :
                return Result.CHECK_REJECT;
            case "8" :
                return Result.COMMONE_EXECUTE;
            case "9" :
                return Result.COMMON_REJECT;
            case "10" :
                return Result.COMMON_APPLY_CANCEL;
            case "11" :
                return Result.COMMON_APPROVE_CANCEL;
            case "99" :
                return Result.START;
            case "100" :
                return Result.CANCEL;
            case "105" :
                return Result.FINISH;
            default :
                return null;
        }

    }

    private Result(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    /**
     * Enum constants are shared singletons, so this changes the code for every user of the
     * constant; getResult matches fixed literals, so after APPROVE.setValue("x"), getResult("2")
     * still returns APPROVE.
     */
    public void setValue(String value) {
        this.value = value;
    }
    /**
     * The lookup runs on every call, so each time a Result is shown in a cell or log line a new
     * MxNode load is made.
     */
    @Override
    public String toString() {
        MxNode node = new MxNode().load("op_result", getValue());
        return node.getValue();
    }

}
