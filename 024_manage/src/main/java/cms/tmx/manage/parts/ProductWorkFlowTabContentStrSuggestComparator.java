/*
 * Compares suggestion strings with String.compareTo, so the order is case-sensitive by char value;
 * for example "B" sorts before "a". A null argument throws NullPointerException.
 */
package cms.tmx.manage.parts;

import java.util.Comparator;

/**
 * Orders strings by their natural lexicographic order; the StrSuggest owner is stored but never
 * used in the comparison.
 */
class ProductWorkFlowTabContentStrSuggestComparator implements Comparator<String> {

    final ProductWorkFlowTabContent.StrSuggest owner;

    ProductWorkFlowTabContentStrSuggestComparator(ProductWorkFlowTabContent.StrSuggest suggest) {
        this.owner = suggest;
    }

    @Override
    public int compare(String o1, String o2) {
        return o1.toString().compareTo(o2.toString());
    }
}
