/**
 * Runs the owner's runTask on a separate thread once started.
 */
public final class WorkerThread extends Thread {
    
    private MainMidlet owner;

    public WorkerThread(MainMidlet owner) {
        this.owner = owner;
    }

    public final void run() {
       this.owner.runTask();
    }
}
