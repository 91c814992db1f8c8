/*
 * A plain pair of strings: a key and its value.
 */
package com.norvatro.shopmanagementtasco;

public class KeyValue {
    public String Key = "";
    public String Value = "";

    public KeyValue(String key, String value) {
        Key = key;
        Value = value;
    }
}
