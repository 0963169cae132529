/*
 * Lazily creates one shared, otherwise empty instance with double-checked locking; the volatile
 * field makes the constructed instance visible across threads.
 */
package com.la.routerautoconnect.bl;

public class ReportManager {

    private static volatile ReportManager reportManager;

    public static ReportManager getInstance() {
        if(reportManager==null) {
            synchronized (ReportManager.class) {
                if(reportManager==null) {
                    reportManager = new ReportManager();
                }
            }
        }
        return reportManager;
    }

}
