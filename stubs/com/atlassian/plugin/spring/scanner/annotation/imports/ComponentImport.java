// Stand-in for a host type that no registry serves: marks a service that the host hands in.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
