/*
 * Order arithmetic: a count from money and price or from a share of a total, trimming counts to
 * whole lots, rounding a price, and splitting an int into bits. Lot trimming happens only when
 * unit is a positive multiple of ten, except in the ratio version, which trims with any unit.
 */
package cms.tmx.utils;

public class MathUtils {

    /**
     * 取整基数
     */
    private static final int NUM_TEN = 10;

    /**
     * 全部比例
     */
    private static final double NUM_ALL = 1;

    /**
     * 计算委托数量
     * unit为10的倍数时按unit取整
     */
    public static int calCount(double money, double price, int unit) {
        if (price <= 0) {
            return 0;
        }
        // With money 10000, price 3.3 and unit 100, the quotient 3030.3 truncates to 3030 and then
        // to 3000; a unit of 1 would leave 3030.
        Double dCount = money / price;
        int iCount = dCount.intValue();
        if (unit > 0 && unit % NUM_TEN == 0) {
            iCount = iCount / unit * unit;
        }
        return iCount;
    }
    /**
     * 计算所有比率数量
     * 按unit取整
     */
    public static int calCount(int total, double per, int unit) {

        if (total <= 0 ) {
            return 0;
        }

        // A ratio of 1 or more returns total untouched, with no lot rounding; otherwise unit must
        // be nonzero, and total 1050, per 0.5, unit 100 gives 525 and then 500.
        if (per >= NUM_ALL) {
            return total;
        }

        Double dCount = total * per;

        int iCount = dCount.intValue();

        int count = iCount / unit * unit;

        return count;

    }

    /**
     * 去除输入数值的多余尾数
     */
    public static long calCount(long total, int unit) {

        if( unit > 0 && unit % NUM_TEN == 0 ){
            total = total/unit*unit;
        }
        return total;
    }


    public static Long calCount(Long total, int unit) {

        if( unit > 0 && unit % NUM_TEN == 0 ){
            total = total/unit*unit;
        }
        return total;
    }

    /**
     * 去除尾数
     */
    public static long calCount(Double total, int unit){
        // longValue truncates toward zero before the lot trim, so 1299.9 with unit 100 gives 1200.
        return calCount(total.longValue(),unit);
    }

    public static double roundPrice(Double price,int decimal) {
        price = StringUtils.parseDouble(Double.toString(price),decimal);
        return price;
    }


    public static int[] binaryToDecimal(int n){

        String s = Integer.toBinaryString(n);
        // Bits are stored least significant first in a fixed 11-slot array, so 24 (binary 11000)
        // gives 0,0,0,1,1 then zeros; only 0 to 2047 fit.
        int[] bits =new int[11];
        s=new StringBuffer(s).reverse().toString();

        int len = s.length();
        for(int i=0; i<len; i++){
            bits[i]=Integer.parseInt(new StringBuilder(String.valueOf(s.charAt(i))).toString());
        }

        return bits;
    }

    public static void main(String[] args) {
        int[] binaryToDecimal = binaryToDecimal(24);
        for(int value:binaryToDecimal){
            System.out.println(value);
        }

        System.out.println(binaryToDecimal(24));
    }

}
