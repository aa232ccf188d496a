/*
 * Converts a string to an int. Null, malformed or out-of-range input such as "12a" returns the
 * default, or 0 if no default is given.
 */
package com.ralrirex.futian.util;

public class StringUtil {
    public static int string2int(String strInt){
        return string2int(strInt,0);
    }
    public static int string2int(String strInt,int defaultInt){
        int ret=defaultInt;
        try{
            ret=Integer.valueOf(strInt);
        }catch (Exception e){

        }
        return ret;
    }
}
