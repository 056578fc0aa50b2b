/*
 * Standalone main that looks up a private enum constant by its name with valueOf and prints the
 * result.
 */
package cms.tmx.uap.api;

public class Test {
		
	private enum StageStyle {
		    DECORATED,
		    UNDECORATED,
		    TRANSPARENT,
		    UTILITY,
		    UNIFIED
		}
	
	public static void main(String[] args) throws Exception{

		    
		    
		    StageStyle style = StageStyle.valueOf("1");

		    System.out.println(style);
			
		
		
			
		
	}

}
