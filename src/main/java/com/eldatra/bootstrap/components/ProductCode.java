/*
 * Wraps a product code string so that it can be used as a value: equals, hashCode and compareTo
 * all defer to that one string. Instances come only from the getProductCode factory.
 */
package com.eldatra.bootstrap.components;

public class ProductCode implements Comparable {
    
    private String m_productCodeString;
    
    
    //--------------------------------------------------------------------------
    //  Constructors
    //--------------------------------------------------------------------------
    public static ProductCode getProductCode(String productCodeString){
        // Each call makes a new instance. Two codes built from the same string are different
        // objects but still compare equal through equals.
        return new ProductCode(productCodeString);
    }
    
    
    private ProductCode(String productCodeString){
        m_productCodeString = productCodeString;
    }
    
    @Override
    public String toString(){
        return getProductCodeString();
    }
    
    
    //--------------------------------------------------------------------------
    //  hashCode(), equals(Object other), compareTo(Object other)
    //--------------------------------------------------------------------------
    @Override
    public int hashCode(){
        // This matches equals, so equal codes land in the same hash bucket. It requires a non-null
        // code string.
        return (getProductCodeString()).hashCode();
    }
    
    @Override
    public boolean equals(Object other){
        boolean equals = false;
        if(other == this)
        {
            equals = true;
        }
        else
        {
            // The exact getClass check means an instance of any subclass never equals a plain
            // ProductCode.
            equals = (other != null &&
                      other.getClass() == this.getClass() &&
                      (((ProductCode)other).getProductCodeString()).equals(getProductCodeString()));
        }
        
        return equals;
    }
    
    @Override
    public int compareTo(Object other){
        // Comparable is raw here, so a non-ProductCode argument throws ClassCastException.
        // Ordering is by UTF-16 code unit: "A10" sorts before "A9".
        return m_productCodeString.compareTo(((ProductCode)other).m_productCodeString);
    }
    
    
    //--------------------------------------------------------------------------
    //  Accessor methods
    //--------------------------------------------------------------------------
    public String getProductCodeString(){
        return m_productCodeString;
    }
}
