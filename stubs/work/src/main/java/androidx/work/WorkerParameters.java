/*
 * Stand-in for androidx.work's WorkerParameters (WorkManager is served only as an AAR): what
 * WorkManager hands a worker it creates, here the input Data.
 */
package androidx.work;

public final class WorkerParameters {
    final Data mInputData;

    WorkerParameters(Data inputData) {
        mInputData = inputData;
    }
}
