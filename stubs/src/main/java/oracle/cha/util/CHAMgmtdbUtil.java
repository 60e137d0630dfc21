// Stand-in for the management database's utility (a server, not to be had): constructing it does nothing.
package oracle.cha.util;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class CHAMgmtdbUtil {
    public CHAMgmtdbUtil() throws SoftwareModuleException, NotExistsException {
    }
}
