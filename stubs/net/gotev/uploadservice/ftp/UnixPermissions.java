/*
 * Replacement for uploadservice-ftp's UnixPermissions (net.gotev:uploadservice-ftp is not served):
 * the permissions, in octal as "777", given to the folders an FTP upload creates.
 */
package net.gotev.uploadservice.ftp;

public class UnixPermissions {

    private final String octal;

    public UnixPermissions(String octal) {
        if (octal == null || !octal.matches("[0-7]{3}")) {
            throw new IllegalArgumentException("expected three octal digits: " + octal);
        }
        this.octal = octal;
    }

    @Override
    public String toString() {
        return octal;
    }
}
