package io.miviVia;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.security.SecurityManager;

import java.io.File;

/**
 * Test helper run in a child JVM: starts a human core on the home folder, prints its IDs, its key
 * alias and the secure file named in the arguments, and stops; with a third argument it saves a
 * file and wipes the home first.
 */
public final class CoreProcess {

    public static void main(final String[] args) {
        MiviVia.startup(new TestCore(new File(args[0]), EndpointType.human), System.getenv("MIVIVIA_PASSWORD").toCharArray());
        System.out.println("endpoint=" + EndpointFactory.getMyEndpointID() + " federation=" + EndpointFactory.getMyFederationID()
                + " alias=" + SecurityManager.getInstance().getAlias());
        System.out.println("file=" + SecureFileSystem.getSecureFile(args[1]).getString());
        if (args.length > 2) {
            final SecureFile wiped = SecureFileSystem.createSecureFile("wiped");
            wiped.putString("wiped");
            wiped.save();
            SecurityManager.getInstance().doZeroization();
        }
        MiviVia.shutdown();
        System.exit(0);
    }
}
