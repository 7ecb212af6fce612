/*
 * Holds one rule-debug entry: a type string, its debug text and a success flag. toString returns
 * only the text.
 */
package com.sydadex.fastfield.data;

public class RuleDebugItem {
    public String type = "field";
    public boolean success = false;
    public String ruleDebugText;

    public RuleDebugItem(String type, String ruleDebugText, boolean success) {
        this.type = type;
        this.ruleDebugText = ruleDebugText;
        this.success = success;
    }

    @Override
    public String toString() {
        return ruleDebugText;
    }
}
