package com.cydevia.platform.internal.rpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's node-to-node transport: a length-prefixed exchange of byte arrays
 * over TCP. The host's start listens on the node's control port and answers through the local
 * handler.
 */
public final class RPCProvider {

    @NotNull
    private static final Logger log = Logger.getLogger(RPCProvider.class);

    @NotNull
    private static final RPCProvider instance = new RPCProvider();

    private volatile IRPCLocal localHandler;

    private RPCProvider() {
    }

    @NotNull
    public static RPCProvider getInstance() {
        return instance;
    }

    public void setLocalRPCHandler(@NotNull IRPCLocal handler) {
        localHandler = handler;
    }

    @NotNull
    public byte[] invokeRemotely(@NotNull String nodeId, @NotNull InetAddress address, int port, @NotNull byte[] data) {
        try (Socket socket = new Socket(address, port)) {
            write(new DataOutputStream(socket.getOutputStream()), data);
            return read(new DataInputStream(socket.getInputStream()));
        } catch (IOException e) {
            throw new RuntimeException("RPC to node " + nodeId + " (" + address + ":" + port + ") failed", e);
        }
    }

    /**
     * Answers calls from other nodes on the given address and port, each on its own thread.
     */
    public void listen(@NotNull InetAddress address, int port) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread("RPC listener " + port) {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread handler = new Thread(() -> answer(socket), "RPC call " + port);
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        log.error("RPC listener failed", e);
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void answer(@NotNull Socket socket) {
        try (Socket s = socket) {
            byte[] request = read(new DataInputStream(s.getInputStream()));
            write(new DataOutputStream(s.getOutputStream()), localHandler.invokeLocally(request));
        } catch (IOException e) {
            log.error("RPC call failed", e);
        }
    }

    private static void write(@NotNull DataOutputStream out, @NotNull byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @NotNull
    private static byte[] read(@NotNull DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
