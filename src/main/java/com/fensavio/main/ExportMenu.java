/*
 * Bundles a menu label and a plan item string with the callback that runs when that entry is
 * clicked.
 */
package com.fensavio.main;

class ExportMenu {

    public String menuStr;
    public String planItem;
    public ExportMenuClick exportMenuClick;

    public ExportMenu(String menuStr, String planItem, ExportMenuClick exportMenuClick) {
        this.menuStr = menuStr;
        this.planItem = planItem;
        this.exportMenuClick = exportMenuClick;
    }

    interface ExportMenuClick {

        public void click();
    }
}
