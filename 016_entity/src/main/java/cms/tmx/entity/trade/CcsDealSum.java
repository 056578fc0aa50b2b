/*
 * A CcsDeal that equals only itself, with its hash taken from the inherited hashCodeObj.
 */
package cms.tmx.entity.trade;

public class CcsDealSum extends CcsDeal {

  @Override
  public int hashCode() {
    return super.hashCodeObj();
  }

  @Override
  public boolean equals(Object obj) {
    if(this==obj) {
      return true;
    }else {
      return false;
    }
  }

}
