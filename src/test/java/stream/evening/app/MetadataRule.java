package stream.evening.app;

import org.junit.rules.ExternalResource;

import stream.evening.app.host.Host;
import stream.evening.stubs.MetadataServer;

/** Each test with the metadata service replacement running, the app pointed at it. */
public final class MetadataRule extends ExternalResource {
    private MetadataServer server;

    @Override
    protected void before() throws Throwable {
        server = Host.metadata();
    }

    @Override
    protected void after() {
        server.close();
    }

    public String origin() {
        return server.origin();
    }
}
