/*
 * Sends locally stored feed content to peers over TCP when a peer connects, and cancels the send
 * when that peer disconnects. onPeerConnected checks the feed item and refuses duplicates, then
 * queues a SendTask on a two-thread pool and records it in activeSends. The map is guarded by this
 * object's monitor and keyed by peer plus content. Each SendTask connects to the peer, sends a
 * METADATA packet and waits for an ACK. Then, for each file, it sends a FILE packet, obeys the
 * reply's skip or resume offset, and streams the bytes. It reports progress, completion or failure
 * through P2PManager and always removes its key when it ends.
 */
package com.akamai.android.sdk.p2p;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.ContentIdProviderPair;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.ManifestUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the sending feed content to remote devices.
 */
class ContentSender implements PeerTransferListener {
    /**
     * At most two sends run at once; further SendTasks wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Holds one running task per (peer, content) key, so the same content is never sent to the
     * same peer twice at once; reads and writes happen only under this object's lock.
     */
    private HashMap<PeerContentKey, SendTask> activeSends = new HashMap<PeerContentKey, SendTask>();
    private P2PManager manager;
    private Context context;

    ContentSender(Context context, P2PManager manager) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public synchronized void onPeerConnected(String contentId, String provider, Peer peer) {
        // Items that are missing or not yet ready are refused with reason code 8 and nothing is
        // queued.
        AnaFeedItem item = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(context, contentId, provider);
        if (item == null || !item.isResourceReady()) {
            reportFailure(peer, contentId, provider, 8, "Content not available to send!!");
            return;
        }

        // Items whose download state equals 5 are also refused with reason 8.
        if (item.getDownloadState() == 5) {
            reportFailure(peer, contentId, provider, 8, "Partially prepositioned content not allowed to be sent!!");
            return;
        }

        // Duplicate detection relies on PeerContentKey equality for the same peer and the same
        // (provider, contentId) pair.
        PeerContentKey sendKey = new PeerContentKey(peer, new ContentIdProviderPair(provider, contentId));
        SendTask existingSend = activeSends.get(sendKey);
        if (existingSend != null) {
            reportFailure(peer, contentId, provider, 12, "Trying to send same content to same peer again!!");
            return;
        }

        // The task is submitted before it is registered, but this is still correct. The task's
        // final removeSend is synchronized on this same object, so it cannot run until this method
        // returns and addSend has stored the key.
        SendTask sendTask = new SendTask(sendKey, item);
        executor.submit(sendTask);

        //Add to active sends
        addSend(sendKey, sendTask);
    }

    @Override
    public synchronized void onPeerDisconnected(String contentId, String provider, Peer peer) {
        /**
         * Stop the active send task
         * Remove the send task from active send set
         */
        PeerContentKey sendKey = new PeerContentKey(peer, new ContentIdProviderPair(provider, contentId));
        // A disconnect for a key with no active send is ignored, with no event fired.
        SendTask task = activeSends.get(sendKey);
        if (task != null) {
            // The key is removed first so it is free at once. The running task only sees the
            // cleared flag at its next isActive check, between files or between buffer writes.
            removeSend(sendKey);
            task.stop();
            reportFailure(peer, contentId, provider, 12, "Send cancelled by user");
        }

    }

    /**
     * One outgoing transfer to one peer, run on the executor. It stops early when stop() clears
     * the active flag, and it removes its own key from activeSends when it finishes.
     */
    private class SendTask implements Runnable {

        private AnaFeedItem item;
        private PeerContentKey sendKey;
        /**
         * Starts true and is cleared only by stop(). It is checked before connecting, before each
         * file and before each buffer read.
         */
        private volatile boolean active = true;

        SendTask(PeerContentKey sendKey, AnaFeedItem item) {
            this.sendKey = sendKey;
            this.item = item;
        }

        @Override
        public void run() {
            Peer peer = sendKey.getPeer();
            DataOutputStream dos = null;
            DataInputStream dis = null;
            Socket socket = null;
            try {
                if (isActive()) {
                    //Connect to peer via socket
                    socket = new Socket();
                    // Connecting waits at most 5000 ms. After that, each blocking read waits at
                    // most 5000 ms. A timeout throws into the outer catch and is reported with
                    // reason 10.
                    socket.connect(new InetSocketAddress(peer.getIp(), peer.getPort()), 5000);
                    socket.setSoTimeout(5000);

                    //Get I/O streams
                    dos = new DataOutputStream(socket.getOutputStream());
                    dis = new DataInputStream(socket.getInputStream());

                    //Send metadata first
                    Packet p = new Packet(Packet.PacketType.METADATA);
                    JSONObject payload = new JSONObject();
                    // The metadata payload carries this device's peer info, an optional manifest
                    // signature and the item's manifest.
                    payload.put("peer_info", Peer.toJSON(manager.getThisDeviceInfo()));

                    ManifestUtils.ManifestSignature signature = P2PUtils.readManifestSignature(context, item);
                    if (signature != null) {
                        JSONObject sigJson = new JSONObject();
                        sigJson.put("segment_count", signature.segmentCount);
                        sigJson.put("bitrate", signature.bitrate);
                        sigJson.put("encrypted", signature.encrypted);
                        payload.put("signature", sigJson);
                    }

                    JSONObject manifestJson = buildManifestJson(item);
                    Logger.dd("P2PManager: Manifest JSON: " + manifestJson);
                    payload.put("manifest", manifestJson);

                    p.setPayload(payload);

                    P2PUtils.sendPacket(p, dos);
                    //Wait for ack
                    Packet reply = P2PUtils.readPacket(dis);

                    // An invalid reply is answered with a cancel packet so the peer stops too,
                    // then reported with reason 10.
                    String validationError = P2PUtils.validateAckResponse(reply, Packet.PacketType.METADATA);
                    if (validationError != null) {
                        P2PUtils.sendPacket(Packet.cancelPacket(validationError), dos);
                        reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 10, validationError);
                        return;
                    }

                    Packet.PacketType type = reply.getType();
                    JSONObject responsePayload = reply.getPayload();
                    // A valid reply that is not an ACK means the peer declined; its optional
                    // message, which may be null, is reported with reason 11.
                    boolean ackReceived = (type == Packet.PacketType.ACK);

                    if (!ackReceived) {
                        //Other side rejected the transfer
                        String message = responsePayload.optString("message", null);
                        reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 11, message);
                        return;
                    }

                    //Build file list
                    List<FileAttributes> files = buildFileList(item);
                    // An empty list, for example from a null item, cancels the transfer with
                    // reason 9.
                    if (files == null || files.isEmpty()) {
                        P2PUtils.sendPacket(Packet.cancelPacket("No files associated with feed"), dos);
                        reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 9, "No files associated with feed");
                        return;
                    }

                    //Send files one by one
                    int segmentsSent = 0;
                    // Stays -1 when no signature was read. Otherwise it is the divisor for segment
                    // progress: with 4 segments, the third segment sent reports 3 * 100 / 4 = 75.
                    int numSegments = -1;
                    if (signature != null) {
                        numSegments = signature.segmentCount;
                    }
                    // The loop stops early once the task is stopped. Files go in list order: main
                    // file first, then thumbnail, then manifest files.
                    for (int i = 0, nfiles = files.size(); isActive() && i < nfiles; i++) {
                        FileAttributes fileAttrbites = files.get(i);

                        //Send FILE packet for each file
                        Packet filePacket = new Packet(Packet.PacketType.FILE);
                        JSONObject filePayload = new JSONObject();

                        boolean lastFile = false;
                        // Only the final index, nfiles - 1, is flagged as the last file to the
                        // receiver.
                        if (i == (nfiles - 1)) {
                            lastFile = true;
                        }

                        filePayload.put("file_name", fileAttrbites.name);
                        filePayload.put("file_type", fileAttrbites.type.name());
                        File file = new File(fileAttrbites.absolutePath);
                        // The full file length is announced here even if the peer later asks to
                        // resume partway. File.length() returns 0 for a missing file.
                        filePayload.put("file_length", file.length());
                        filePayload.put("is_last_file", lastFile);
                        filePayload.put("extra_info", fileAttrbites.extraInfo);
                        filePacket.setPayload(filePayload);
                        P2PUtils.sendPacket(filePacket, dos);
                        Packet packetReply = P2PUtils.readPacket(dis);

                        validationError = P2PUtils.validateAckResponse(packetReply, Packet.PacketType.FILE);
                        if (validationError != null) {
                            P2PUtils.sendPacket(Packet.cancelPacket(validationError), dos);
                            reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 10, validationError + ", fileAttrbites: " + fileAttrbites);
                            return;
                        }

                        // The reply passed validation but must also be an ACK; any other type
                        // cancels the transfer with reason 10.
                        String message = P2PUtils.checkPacketType(packetReply, Packet.PacketType.ACK);
                        if (message != null) {
                            //Reply was not an ACK
                            P2PUtils.sendPacket(Packet.cancelPacket(message), dos);
                            reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 10, message + ", fileAttrbites: " + fileAttrbites);
                            return;

                        }

                        /**
                         * Handle whether to skip this file or not.
                         */
                        responsePayload = packetReply.getPayload();
                        // The peer's ACK decides how this file is handled. skip_file true means no
                        // bytes are sent, and bytes_offset asks to resume partway. These default
                        // to false and 0 when absent.
                        boolean skipFile = responsePayload.optBoolean("skip_file", false);
                        long bytesOffset = responsePayload.optLong("bytes_offset", 0L);

                        //Open file for reading
                        FileInputStream fis = null;
                        byte[] buffer = new byte[8096];

                        if (!skipFile) {

                            try {
                                fis = new FileInputStream(file);

                                /**
                                 * If byte_offset is 0, then skip will return 0L as expected.
                                 * If byte_offset is > 0L, then the return value provides
                                 * correct number of bytes skipped.
                                 */
                                long actualBytesSkipped = fis.skip(bytesOffset);
                                /**
                                 * Send the end-offset identifier announcing how many bytes of this file follow
                                 */
                                long bytesToSend = file.length() - actualBytesSkipped;
                                EndOfStreamIdentifier endPacket = EndOfStreamIdentifier.create(false, false, bytesToSend);
                                EndOfStreamIdentifier.write(dos, endPacket);

                                long totalBytesWritten = 0;
                                Logger.dd("P2PManager:actualBytesSkipped/bytesOffset = " + actualBytesSkipped + "/" + bytesOffset + " before starting write!");
                                int bytesRead;
                                // Bytes go straight onto the socket stream after the end-of-stream
                                // header, with no framing per buffer.
                                while (isActive() && (bytesRead = fis.read(buffer, 0, buffer.length)) != -1) {
                                    dos.write(buffer, 0, bytesRead);
                                    totalBytesWritten += bytesRead;

                                    //update progress
                                    if (item.getType().equals("mp4") && fileAttrbites.type.equals(FileAttributes.Type.MAIN)) {
                                        // mp4 progress is bytes written out of the item's total
                                        // size. For example, 2500000 of 10000000 gives 25.
                                        int progress = (int) (totalBytesWritten * 100 / item.getSize());
                                        manager.fireSendProgressEvent(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), progress);
                                    }
                                }

                                Logger.dd("P2PManager:Cumulative bytes written = " + totalBytesWritten);
                                if (!isActive() && totalBytesWritten < bytesToSend) {
                                    //Stopped in the middle of the file data; close the connection rather than writing a packet into it
                                    return;
                                }
                                //Update the progress
                                if (item.getType().equals("m3u8") && fileAttrbites.type.equals(FileAttributes.Type.SEGMENT)) {
                                    segmentsSent++;
                                    // Segment progress is counted only after a whole segment is
                                    // written.
                                    int progress = segmentsSent * 100 / numSegments;
                                    manager.fireSendProgressEvent(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), progress);
                                }

                            } catch (Exception ex) {
                                //Reading or writing the file failed
                                reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 10, "Exception occurred while sending file " + file.getName() + ", message = " + ex.getMessage());
                                return;

                            } finally {
                                if (fis != null) {
                                    // If close throws an IOException, it propagates to the outer
                                    // catch and is reported there.
                                    fis.close();
                                }
                            }
                        } else {
                            Logger.dd("P2PManager:Skipped file with fileAttributes = " + fileAttrbites);

                            // Skipped segments still count toward progress, so the percentage
                            // reaches 100 when the peer already holds every segment.
                            if (item.getType().equals("m3u8") && fileAttrbites.type.equals(FileAttributes.Type.SEGMENT)) {
                                //Update progress since stream reading will not be done
                                segmentsSent++;
                                int progress = segmentsSent * 100 / numSegments;
                                manager.fireSendProgressEvent(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), progress);
                            } else if (item.getType().equals("mp4") && fileAttrbites.type.equals(FileAttributes.Type.MAIN)) {
                                // A skipped mp4 main file reports its whole length as its share of
                                // the item size.
                                int progress = (int) (file.length() * 100 / item.getSize());
                                manager.fireSendProgressEvent(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), progress);
                            }
                        }
                    } //for loop for files

                    // Completion fires only if the task was never stopped. A stopped task instead
                    // tells the peer it was cancelled; the failure event was already fired by
                    // onPeerDisconnected.
                    if (isActive()) {
                        //Notify the user
                        manager.fireSendTransferCompleteEvent(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider());

                    } else {
                        //Send cancel packet
                        P2PUtils.sendPacket(Packet.cancelPacket("User cancelled"), dos);
                    }
                }
            } catch (Exception ex) {
                // Any other exception, including JSON errors and socket timeouts, is reported with
                // reason 10.
                ex.printStackTrace();

                reportFailure(peer, sendKey.getContentIdProviderPair().getContentId(), sendKey.getContentIdProviderPair().getProvider(), 10, ex.getMessage());

            } finally {
                // Each close is tried on its own, so one failing close does not stop the others.
                if (dos != null) try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (dis != null) try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (socket != null) try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs on every exit path, so the same content can be sent to this peer again
                // after success, failure or cancel.
                removeSend(sendKey);
            }
        }

        /**
         * Synchronized on the task, not on ContentSender. onPeerDisconnected can call it while
         * holding the ContentSender lock without waiting on the transfer.
         */
        public synchronized void stop() {
            active = false;
        }

        /**
         * Fills the manifest fields from the feed item. With org.json, putting null removes the
         * key, so file_group, expireDate and streams are left out of the JSON.
         */
        private JSONObject buildManifestJson(AnaFeedItem item) {
            JSONObject manifestJson = new JSONObject();
            try {
                manifestJson.put("uniqueId", item.getId());
                manifestJson.put("provider", item.getProvider());
                manifestJson.put("title", item.getTitle());
                manifestJson.put("summary", item.getSummary());
                manifestJson.put("thumbFile", item.getThumbFile());
                manifestJson.put("url", item.getUrl());
                manifestJson.put("file", item.getContentId());
                manifestJson.put("objectType", item.getType());
                manifestJson.put("objectSize", item.getSize());
                manifestJson.put("objectAttrs", "duration=" + item.getDuration());
                manifestJson.put("catId", P2PUtils.splitToJsonArray(item.getCategory()));
                manifestJson.put("timeStamp", item.getCreationTimestamp());
                manifestJson.put("priority", item.getPriority());
                manifestJson.put("file_group", null);
                manifestJson.put("sdkMetadataPassthrough", item.getMetaData());
                manifestJson.put("expireDate", null);
                manifestJson.put("contentUniqueId", item.getContentId());
                manifestJson.put("adServerUrl", item.getAdServer());
                manifestJson.put("streams", null);
                manifestJson.put("sharedUrl", item.getShareUrl());
                manifestJson.put("keyServerUrl", item.getKeyServer());

                //Add ALL "db_metadata" attributes
                if (AnaFeedController.isMigratedContent(context, item.getSourcePath())) {
                    JSONObject dbMetadata = new JSONObject();
                    dbMetadata.put("videofile", item.getVideoFileName());
                    dbMetadata.put("relative_source_path", AnaFeedController.getRelativeSourcePath(item.getSourcePath(), context));
                    manifestJson.put("db_metadata", dbMetadata);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                Logger.e("P2PManager: getPCDManifestJSON, JSONException message = " + ex.getMessage());
            }
            return manifestJson;
        }

        private synchronized boolean isActive() {
            return active;
        }
    }

    /**
     * Builds the ordered list of files to send: the main video file under the media path, then a
     * thumbnail if one exists, then manifest files for m3u8 items. A null feed gives an empty
     * list.
     */
    private List<FileAttributes> buildFileList(AnaFeedItem feed) {
        List<FileAttributes> fileList = new ArrayList<FileAttributes>();
        if (feed == null) {
            return fileList;
        }
        //Get media path for this feed
        String dir = VocUtils.getMediaPath(context, feed);

        //Add video file first
        fileList.add(new FileAttributes(feed.getVideoFileName(), FileAttributes.Type.MAIN, dir + feed.getVideoFileName(), null));

        //Add thumbnail file
        File thumb = new File(dir + feed.getThumbFileName());
        // When the default thumbnail is missing, only migrated content falls back to the feed's
        // own thumbFile path. Any failure there, such as a null path, is logged and the thumbnail
        // is left out.
        if (thumb.exists()) {
            fileList.add(new FileAttributes(thumb.getName(), FileAttributes.Type.THUMB, thumb.getAbsolutePath(), null));
        } else if (AnaFeedController.isMigratedContent(context, feed.getSourcePath())) {
            Logger.d("P2PManager: Default thumbnail file didn't exist for this migrated content. Checking if feedItem.getThumbFile() exists.");
            //Add the thumb file as defined by the feed API itself.
            try {
                File thumb2 = new File(feed.getThumbFile());
                if (thumb2.exists()) {
                    fileList.add(new FileAttributes(thumb2.getName(), FileAttributes.Type.THUMB, thumb2.getAbsolutePath(), null));
                }
            } catch (Exception e) {
                Logger.e("P2PManager: Exception raised, message = " + e.getMessage());

            }
        }

        // Only m3u8 items get extra files appended by collectManifestFiles after the main and
        // thumbnail entries.
        if (feed.getType().equals("m3u8")) {
            P2PUtils.collectManifestFiles(context, feed, fileList);
        }
        return fileList;
    }


    /**
     * Wraps the message in a Throwable for the failure event, then logs it. This runs on both
     * listener threads and executor threads without taking the lock.
     */
    private void reportFailure(Peer peer, String contentId, String provider, int reason, String msg) {
        manager.fireSendFailedEvent(peer, contentId, provider, reason, new Throwable(msg));
        Logger.e("P2PManager: Send failed, error message = " + msg);
    }

    /**
     * Uses the same monitor as onPeerConnected and onPeerDisconnected, so map changes from worker
     * threads are serialized with them.
     */
    private synchronized void removeSend(PeerContentKey key) {
        activeSends.remove(key);
    }

    private synchronized void addSend(PeerContentKey key, SendTask task) {
        activeSends.put(key, task);
    }
}
