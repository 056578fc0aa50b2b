package cms.tmx.http.utils;

/**
 * 枚举类型的序列化和反序列化接口.表示这个枚举类型能够序列化为json格式的字符串。 <br/>
 * 
 * @param <E>
 *           E 枚举类型
 * 
 */
public interface GsonEnum<E> {

   /**
    * 序列化，把枚举值转化为json格式的字符串
    * 
    * @return string format
    */
   public String serialize();

   /**
    * 反序列化，把json格式的 {@link String} 转化为枚举值.
    * 
    * @param str
    *           json 格式的字符串
    * @return 枚举值
    */
   public E deserialize(String str);
}
