package com.splunk.mr;

import com.splunk.io.SearchOutputStream;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;

/**
 * Work done under another user with impersonation: either a whole command handler run as the
 * proxy user, or a step (CREATE_DISPATCH_DIR) run as the real user.
 */
public class PrivilegedCommandHandlerAction implements PrivilegedExceptionAction<Void> {
    private static Logger gLogger = Logger.getLogger(PrivilegedCommandHandlerAction.class);

    /**
     * Runs the handler's execute with the conf, args and output given to the four-argument
     * constructor.
     */
    public static final int EXECUTE_HANDLER = 0;
    /** Creates the search's HDFS dispatch dir, open to the proxy user who runs the job. */
    public static final int CREATE_DISPATCH_DIR = 1;

    private final int _action;
    private CommandHandler _handler;
    private Configuration _conf;
    private Map<String, Object> _args;
    private SearchOutputStream _out;

    public PrivilegedCommandHandlerAction(CommandHandler handler, Configuration conf, Map<String, Object> args, SearchOutputStream out) {
        _action = EXECUTE_HANDLER;
        _handler = handler;
        _conf = conf;
        _args = args;
        _out = out;
    }

    /**
     * For actions other than EXECUTE_HANDLER. The handler, args and output stay null here.
     */
    public PrivilegedCommandHandlerAction(Configuration conf, int action) {
        _action = action;
        _conf = conf;
    }

    @Override
    public Void run() throws Exception {
        switch (_action) {
        case EXECUTE_HANDLER:
            _handler.execute(_conf, _args, _out);
            break;
        case CREATE_DISPATCH_DIR:
            Path dispatchDir = SplunkMR.getHDFSDispatchHome(_conf);
            FileSystem fs = dispatchDir.getFileSystem(_conf);
            // mkdirs may narrow the mode by the umask and leaves an existing dir as it is, so
            // setPermission applies 0777 again explicitly.
            FsPermission perm = new FsPermission((short) 0777);
            fs.mkdirs(dispatchDir, perm);
            fs.setPermission(dispatchDir, perm);
            gLogger.info("Created dispatch dir=" + dispatchDir);
            break;
        // Any action code other than 0 or 1 ends up here.
        default:
            throw new IllegalArgumentException("Unknown action=" + _action);
        }
        return null;
    }
}
