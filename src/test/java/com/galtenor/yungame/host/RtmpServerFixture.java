/*
 * Starts nginx with a generated config in a fresh temporary directory and stops it on close, so a
 * test can publish to it and then read the recorded file. The constructor returns once nginx's
 * start command exits, which with daemon on leaves the server running in the background.
 */
package com.galtenor.yungame.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A real RTMP server for tests: Debian's nginx with its RTMP module (.ci/run installs both), on a
 * loopback port, recording each published stream to DIR/NAME.flv.
 */
public class RtmpServerFixture implements AutoCloseable {
    private final Path dir;
    private final Path conf;

    public RtmpServerFixture(int port) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("rtmp");
        // World-writable so nginx can write its pid, log and recordings there whatever user it
        // runs as.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        conf = dir.resolve("nginx.conf");
        Files.writeString(conf, "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon on;\npid " + dir + "/nginx.pid;\nerror_log " + dir + "/error.log info;\n"
                + "events {}\nrtmp { server { listen 127.0.0.1:" + port + ";\n"
                + "  application live { live on; record all; record_path " + dir + "; record_unique off; } } }\n");
        run("-c", conf.toString(), "-p", dir.toString());
    }

    public File recording(String stream) {
        // record_unique off keeps the file name exactly STREAM.flv.
        return dir.resolve(stream + ".flv").toFile();
    }

    private void run(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "/usr/sbin/nginx";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit from nginx fails the test at once.
        if (process.waitFor() != 0) {
            throw new IOException("nginx " + String.join(" ", args) + " failed");
        }
    }

    @Override
    public void close() throws Exception {
        run("-c", conf.toString(), "-p", dir.toString(), "-s", "stop");
        // -s stop signals the running nginx and returns; the sleep gives it time to exit.
        Thread.sleep(200);
    }
}
