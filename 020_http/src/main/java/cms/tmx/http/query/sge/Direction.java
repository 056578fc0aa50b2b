/*
 * Maps the two trade directions between a display label, a string value and an integer code. The
 * static lookups scan values() one by one and fall back when nothing matches. The setters change
 * the shared enum constant itself, so a change is seen by every user of that constant.
 */
package cms.tmx.http.query.sge;

public enum Direction {
    PDT_Long("买","PDT_Long",1),
    PDT_Short("卖","PDT_Short",2);


    private  String desc;
    private  String value;
    private int code;
    
    
    public static String getValue(int code){
        for(Direction direction :Direction.values()){
            if(code == direction.code){
                return direction.value;
            }
        }
        // Fallback for any code other than 1 or 2, for example 0 or 3.
        return "";
    }
    
    public static String getDesc(int code){
        for(Direction direction :Direction.values()){
            if(code == direction.code){
                return direction.desc;
            }
        }
        return "";
    }
    
    /**
     * Calling equals on the constant's value means a null argument simply matches nothing and
     * yields 0.
     */
    public static int getCode(String value){
        for(Direction direction : Direction.values()){
            if(direction.value.equals(value)){
                return direction.code;
            }
        }
        // No constant uses 0, so callers can treat it as "not found".
        return 0;
    } 
    Direction(String desc,String value,int code) {
        this.desc = desc;
        this.value = value;
        this.code = code;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }
}
