/*
 * Stand-in for the SMS billing client that NetworkConfig starts. The billing service is not
 * rebuilt: no message is sent, and every request is answered unpaid with a non-zero status, so
 * each purchase and the paid revival take their failed-send path. Only a test may change the
 * answer, by setting status itself.
 */
package unnamed;

final class WorkerThread extends Thread
{
    static byte status = 1;
    private NetworkConfig config;

    WorkerThread(NetworkConfig config)
    {
        this.config = config;
    }

    public final void run()
    {
        config.setStatus(status);
    }
}
