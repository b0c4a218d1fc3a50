/*
 * Holds a code and its content text, both empty by default.
 */
package com.belrodor.android.common.models;

import java.io.Serializable;

public class PremiumDialog implements Serializable {

    public String code;
    public String content;

    public PremiumDialog() {
        this.code = "";
        this.content = "";
    }

}
