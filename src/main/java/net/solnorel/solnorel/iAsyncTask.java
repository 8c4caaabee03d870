/*
 * Callback contract; TestCon delivers each response body through onTaskComplete.
 */
package net.solnorel.solnorel;

interface iAsyncTask {
    abstract String onTaskComplete(String response);
    abstract String onActComplete(String response);
}
