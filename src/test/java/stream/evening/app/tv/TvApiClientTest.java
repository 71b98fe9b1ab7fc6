package stream.evening.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TvApiClient: HTTP statuses, the body cap, cancel and close. */
public class TvApiClientTest {
    private HttpServer server;
    private TvApiClient client;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = query.contains("provider=big") ? new byte[TvApiClient.MAX_BODY_BYTES + 1]
                    : query.contains("provider=gone") ? "no such film, and a long explanation".getBytes()
                    : "{\"list\":[{\"title\":\"A\"}]}".getBytes();
            if (query.contains("provider=slow")) {
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            exchange.sendResponseHeaders(query.contains("provider=gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        client = new TvApiClient("http://127.0.0.1:" + server.getAddress().getPort() + "//",
                url -> (HttpURLConnection) url.openConnection(), Runnable::run);
    }

    @After
    public void stop() {
        release.countDown();
        client.close();
        server.stop(0);
    }

    private Object search(String provider) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        client.search(provider, "a b", new TvApiClient.Callback<TvModels.TvList>() {
            @Override public void onResult(TvModels.TvList value) { result.set(value); done.countDown(); }
            @Override public void onError(Exception error) { result.set(error); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void statusesAndOversizedBodiesBecomeErrors() throws Exception {
        assertEquals(1, ((TvModels.TvList) search("ok")).films.size());
        TvApiClient.HttpException gone = (TvApiClient.HttpException) search("gone");
        assertEquals(404, gone.status);
        assertEquals("HTTP 404: no such film, and a long explanation", gone.getMessage());
        assertEquals("响应过大", ((Exception) search("big")).getMessage());
    }

    @Test
    public void aCancelledCallNeverAnswersAndAClosedClientRefuses() throws Exception {
        AtomicReference<String> answered = new AtomicReference<>("");
        TvApiClient.Call call = client.search("slow", "q", new TvApiClient.Callback<TvModels.TvList>() {
            @Override public void onResult(TvModels.TvList value) { answered.set("result"); }
            @Override public void onError(Exception error) { answered.set("error"); }
        });
        call.cancel();
        release.countDown();
        Thread.sleep(300);
        assertTrue(call.isCancelled());
        assertEquals("", answered.get());
        client.close();
        assertEquals("客户端已关闭", ((Exception) search("ok")).getMessage());
    }
}
