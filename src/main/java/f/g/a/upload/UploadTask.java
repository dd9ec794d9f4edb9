package f.g.a.upload;

/**
 * base class of upload task
 */
public abstract class UploadTask {


    /**
     * execute the task
     */
    public abstract void execute();
}
