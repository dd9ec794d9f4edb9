package f.g.a.upload;

/**
 * upload task that does nothing
 */
public class EmptyUploadTask extends UploadTask {

    @Override
    public void execute() {
        // nothing to do
    }
}
