/*
 * NONE means no field; the other four name field kinds.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

/**
 * pdf中插入的控件类型
 */
public enum WidgetType
{
    NONE,
    TEXT,
    LISTBOX,
    COMBOBOX,
    SIGNATURE,
}
