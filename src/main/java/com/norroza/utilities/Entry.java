/*
 * Wraps a single string in a Serializable object, exposed through a public field and a getter
 * returning it unchanged.
 */
package com.norroza.utilities;

import java.io.Serializable;

public class Entry implements Serializable {
    public String graphUserListString;

    public Entry(String graphUserListString){
        this.graphUserListString = graphUserListString;
    }

    public String getGraphUserList(){
        return graphUserListString;
    }
}
