/*
 * Holds a single message string, rendered by toString as "msg:" followed by its value.
 */
package com.ralrirex.futian.util;

public class ClassEvent {
    public String msg;

    public String toString(){
        return "msg:" + msg;
    }
}
