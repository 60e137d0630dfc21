// Stand-in for a clusterware library exception (the library is not to be had): a plain checked exception.
package oracle.cluster.util;

public class NotExistsException extends Exception {
}
