// Stand-in for the IDE platform's StatusText: the text a component shows when it is empty.
package com.intellij.util.ui;

public class StatusText {
    private String text = "";

    public String getText() {
        return text;
    }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }
}
