/*
 * Receives one content item from a peer over a socket and records it as a downloaded feed.
 * handle() reads a METADATA packet and runs it through a chain of checks: the key listener, an
 * existing finished copy, free space, the app's consent and registration with the download
 * manager. It then answers with a single ACK or NAK. On acceptance it loops over FILE packets,
 * each answered with an ACK and, unless skipped, followed by an EndOfStreamIdentifier and raw
 * bytes written under the asset, content or key directory. stop() clears a flag that the loops
 * check between reads, and the finally block closes the streams, releases the key and removes the
 * download-manager entry this session added.
 */
package com.akamai.android.sdk.p2p;

import android.content.ContentValues;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.ContentIdProviderPair;
import com.akamai.android.sdk.internal.DownloadStatusUpdater;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * P2P content receiver to receive content over socket
 */
class P2PContentReceiver implements PayloadReceiver
{
    //this is to keep track of the currennt peer-key being received from
    private PeerContentKey currentKey = null;

    /**
     * Supplies the Context for every database and file call and fires the receive progress,
     * completion and failure events.
     */
    private P2PManager p2pManager;
    /**
     * Set true at the start of each handle() call and cleared by stop(); read through
     * isReceiving() between socket reads.
     */
    private volatile boolean receiving;

    /**
     * Optional gate: it approves or rejects each peer/content key and is told in the finally block
     * when the session ends.
     */
    private  PayloadReceiver.OnContentPeerKeyUpdatedListener keyUpdatedListener;

    P2PContentReceiver(P2PManager p2pManager)
    {
        this.p2pManager = p2pManager;
    }

    /**
     * Runs one whole receive session on the calling thread; every failure is reported through
     * reportReceiveFailure and none is thrown to the caller.
     */
    @Override
    public void handle(Socket socket)
    {
        // Because this is set here, a stop() made before this call does not affect the new
        // session.
        receiving = true;
        Peer peer = null;
        String contentId = null;
        String provider = null;
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        // Cleared only once this session adds the feed to the download manager, so the finally
        // block leaves any other download's entry in place.
        boolean existingFeedDownloading = true;


        // Hold the code and message of whichever check rejects the transfer; -1 means no check has
        // failed yet.
        int error = -1;
        String errorMessage = null;
        AnaFeedItem feedItem = null;
        // Obtained before the try so that the finally block can remove the feed entry this session
        // registered.
        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(p2pManager.getContext());

        try
        {
            // This can only be false if stop() ran between the assignment above and this check.
            if (isReceiving())
            {
                // A peer that stays silent for 5000 ms makes the next read throw, which the outer
                // catch reports as code 10.
                socket.setSoTimeout(5000);

                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = new DataOutputStream(socket.getOutputStream());

                // The first packet must be METADATA; checkPacketType returns null on a match and a
                // reason string otherwise.
                Packet packet = P2PUtils.readPacket(inputStream);

                String metadataPacketCheckMessage = P2PUtils.checkPacketType(packet, Packet.PacketType.METADATA);
                if (metadataPacketCheckMessage != null)
                {
                    // The cancel is sent before the failure is reported; peer, contentId and
                    // provider are still null at this point.
                    P2PUtils.sendPacket(Packet.cancelPacket(metadataPacketCheckMessage), outputStream); //send back request cancel
                    errorMessage = metadataPacketCheckMessage;
                    error = 10;

                    reportReceiveFailure(peer, contentId, provider, error, errorMessage);
                    return;
                }

                JSONObject packetPayload = packet.getPayload();
                JSONObject peerInfoJSON = packetPayload.optJSONObject("peer_info");
                JSONObject uber = packetPayload.optJSONObject("signature");

                // If "manifest" is missing, feedJSON is null and the next line throws, which the
                // outer catch reports as code 10.
                JSONObject feedJSON = packetPayload.optJSONObject("manifest");
                // optString returns an empty string for a missing key, so the emptiness test is
                // what triggers the fallback to "file".
                contentId = feedJSON.optString("contentUniqueId");
                if (contentId == null || contentId.isEmpty())
                    contentId = feedJSON.optString("file");

                provider = feedJSON.optString("provider");
                // getLong and getString throw JSONException when the key is absent, which ends the
                // session through the outer catch.
                long fileLength = feedJSON.getLong("objectSize");
                String objectType = feedJSON.getString("objectType");

                // Reduces the type to a short tag, so "video/mp4" becomes "mp4"; m3u8 is tested
                // first and wins over the others. A value that matches none is kept as it is, and
                // then neither progress branch below ever fires.
                if (objectType.contains("m3u8"))
                    objectType = "m3u8";
                else if (objectType.contains("mpd"))
                    objectType = "mpd";
                else if (objectType.contains("mp4"))
                    objectType = "mp4";

                peer = Peer.fromJSON(peerInfoJSON);

                //check if this content/peer combination can be received
                currentKey = new PeerContentKey(peer, new ContentIdProviderPair(provider, contentId));
                if(keyUpdatedListener != null) {
                    //reject the D2D requests which are being received from same peer
                    if(!keyUpdatedListener.onContentPeerKeyUpdated(currentKey)) {
                        errorMessage = "Already receiving same content over P2P.";
                        error = 13;
                        reportReceiveFailure(peer, contentId, provider, error, errorMessage);
                        return;
                    }
                }

                // Each check below can clear this flag. Later checks are skipped once it is false,
                // so the first failing check decides the error code.
                boolean userWantsToStartReceiving = true; //true if user is interested

                feedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(p2pManager.getContext(), contentId, provider);

                //If feed is already downloaded, reject the request
                if(feedItem != null && feedItem.isResourceReady())
                {
                    userWantsToStartReceiving = false;
                    errorMessage = "Content already downloaded.";
                    error = 14;
                }

                if (userWantsToStartReceiving)
                {
                    // Any partial earlier copy of this feed is removed from disk before the new
                    // transfer starts.
                    if(feedItem != null)
                        AnaFeedController.deleteFeedInFileSystem(p2pManager.getContext(), feedItem, false, false);
                    new AnaDownloadPolicyManager(p2pManager.getContext());

                    // feedItem is still null here for content that has no feed record yet.
                    String assetStorage = VocUtils.getMediaPath(p2pManager.getContext(), feedItem);
                    boolean isInternalStorage = (AnaDiskUtils.getInternalStoragePath(p2pManager.getContext()).equals(assetStorage));
                    // Free space is checked against the manifest's objectSize; too little space
                    // gives code 7.
                    if (!AnaDiskUtils.isCacheStorageAvailable(fileLength, assetStorage, p2pManager.getContext(), isInternalStorage))
                    {
                        userWantsToStartReceiving = false;
                        errorMessage = "Not enough space";
                        error = 7;
                    }

                    if (userWantsToStartReceiving)
                    {
                        // The last gate: p2pManager.onReceiveContent decides whether to accept,
                        // and false gives code 15.
                        userWantsToStartReceiving = p2pManager.onReceiveContent(contentId, provider, peer);
                        if(!userWantsToStartReceiving)
                        {
                            errorMessage = "User not interested";
                            error = 15;
                        }
                    }
                }

                if(userWantsToStartReceiving)
                {
                    int status = 0;
                    // The manifest is written to the database first, so new content can then be
                    // looked up by the manifest's uniqueId.
                    AnaServiceUtil.parseFeedJSONAndUpdateDb(p2pManager.getContext(), feedJSON);
                    if (feedItem == null)
                    {
                        feedItem = VocUtils.getFeedItemById(p2pManager.getContext(), feedJSON.getString("uniqueId"));
                        if(feedItem == null)
                        {
                            userWantsToStartReceiving = false;
                            errorMessage = "Unable to parse/insert metadata";
                            error = 10;

                            // Only prepared here; the NAK is sent at the shared sendPacket call
                            // below.
                            packet = Packet.nakPacket(Packet.PacketType.METADATA, errorMessage);
                        }
                    }
                    if(userWantsToStartReceiving) {
                        // addRunnable returning false means the feed is already registered. That
                        // gives code 13, and existingFeedDownloading stays true so the finally
                        // block leaves that entry alone.
                        status = downloadManager.addRunnable(feedItem.getId(), null) ? 0 : -1;

                        //if download already in progress in background downloader, reject the request
                        if (status == -1) { //Already downloading
                            userWantsToStartReceiving = false;
                            errorMessage = "Already downloading same content through background downloads.";
                            error = 13;
                            existingFeedDownloading = true;

                            packet = Packet.nakPacket(Packet.PacketType.METADATA, errorMessage);
                        }
                        else {
                            // From here on, any exit from handle() removes this session's
                            // download-manager entry in the finally block.
                            existingFeedDownloading = false;
                            packet = Packet.ackPacket(Packet.PacketType.METADATA, false, 0L);
                        }
                    }
                }
                else
                {
                    packet = Packet.nakPacket(Packet.PacketType.METADATA, errorMessage);
                }

                // The sender gets exactly one reply to its metadata: an ACK when accepted,
                // otherwise a NAK carrying errorMessage.
                P2PUtils.sendPacket(packet, outputStream);

                if(!userWantsToStartReceiving)
                {
                    // For codes 7, 10 and 15, reportReceiveFailure also deletes the files of an
                    // existing feed record; codes 13 and 14 keep them.
                    reportReceiveFailure(peer, contentId, provider, error, errorMessage);
                    return;
                }

                // Recomputed because feedItem can now be the record inserted above.
                String assetPath = VocUtils.getMediaPath(p2pManager.getContext(), feedItem);
                JSONObject db_metadata = feedJSON.optJSONObject("db_metadata");
                boolean isMultipartFeed = false;
                String outputPath = assetPath;
                String outputBasePath = assetPath;
                String relativeSourcePath = "";
                // A db_metadata object marks a multipart feed. Its MAIN and SEGMENT files go under
                // a content root plus relative_source_path instead of the asset path.
                if (db_metadata != null)
                {
                    isMultipartFeed = true;
                    relativeSourcePath = db_metadata.optString("relative_source_path");
                    String videofile = db_metadata.optString("videofile");
                    ArrayList<String> contentPaths = AnaUtils.getAllContentPaths(p2pManager.getContext());

                    // The first configured content path is the base. For example, base "/c/" with
                    // relative path "v1/" gives outputPath "/c/v1/".
                    if(contentPaths.size() > 0)
                    {
                        outputBasePath = contentPaths.get(0);
                        outputPath = contentPaths.get(0) + relativeSourcePath;
                    }
                    else
                    {
                        // With no content path configured, a "downloads/" folder under the asset
                        // path is created and saved as a content path so later lookups find it.
                        outputPath = assetPath + "downloads/";
                        outputBasePath = outputPath;
                        File outputFile = new File(outputPath);
                        if (!outputFile.exists())
                            outputFile.mkdirs();
                        contentPaths.add(outputPath);
                        new VocConfigBuilder(p2pManager.getContext()).addContentPaths(new HashSet<>(contentPaths));

                        outputPath += relativeSourcePath;
                    }

                    // The feed record gets its sourcePath and videofile before any file arrives.
                    ContentValues values = new ContentValues();
                    values.put("sourcePath", outputPath);
                    values.put("videofile", videofile);
                    updateFeedRecord(contentId, provider, values);
                }

                String feedId = feedJSON.getString("uniqueId");
                // Stays -1 when the metadata packet carried no signature object.
                int numberOfSegments = -1;
                try {
                    if (uber != null)
                        numberOfSegments = uber.getInt("segment_count");

                    // Exceptions from segment_count or from markForDownload are reported as code
                    // 10 and end the session.
                    AnaFeedController.markForDownload(p2pManager.getContext(), new String[]{feedId});
                }
                catch (Exception e)
                {
                    reportReceiveFailure(peer, contentId, provider, 10, "Exception occurred: error message = " + e.getMessage());
                    return;
                }

                // Both counters accumulate across the file loop and drive the m3u8 and skipped-mp4
                // progress updates.
                int segmentsReceived = 0;
                long bytesUpdated = 0L;
                DownloadStatusUpdater.onFeedDownloadStarted(p2pManager.getContext(), feedItem);

                long startTime = System.currentTimeMillis();
                // Each pass handles one FILE packet: an ACK with the skip flag and existing length
                // is sent, then, unless skipped, an EndOfStreamIdentifier and raw bytes are read.
                // The loop ends on a COMPLETE packet, on is_last_file, or after stop().
                while(isReceiving()) //each iteration will read one file at a time
                {
                    //read incoming stream here
                    packet = P2PUtils.readPacket(inputStream);

                    // COMPLETE is acknowledged and ends the loop; the feed is then marked ready
                    // below.
                    if (packet != null && packet.getType().matches(Packet.PacketType.COMPLETE))
                    {
                        //send ack for complete packet
                        P2PUtils.sendPacket(Packet.ackPacket(Packet.PacketType.COMPLETE, false, 0L), outputStream);
                        break; //we have received complete message from sending peer
                    }

                    // Any other packet type, or a null packet, cancels the session with code 10.
                    String filePacketCheckMessage = P2PUtils.checkPacketType(packet, Packet.PacketType.FILE);
                    if (filePacketCheckMessage != null)
                    {
                        P2PUtils.sendPacket(Packet.cancelPacket(filePacketCheckMessage), outputStream);
                        reportReceiveFailure(peer, contentId, provider, 10, filePacketCheckMessage);
                        return;
                    }

                    JSONObject filePayload = packet.getPayload();

                    String fileName = filePayload.optString("file_name");
                    // valueOf throws for an empty or unknown file_type, which the outer catch
                    // reports as code 10.
                    FileAttributes.Type fileType = FileAttributes.Type.valueOf(filePayload.optString("file_type"));
                    long totalFileLength = filePayload.optLong("file_length", 0);
                    boolean isLastFile = filePayload.optBoolean("is_last_file", false);

                    File newFile = null;
                    String baseDirectory = null;
                    boolean skipFile = false;
                    long totalBytesRead = 0L;

                    // MAIN and SEGMENT files go to the multipart output path or the asset path.
                    // THUMB files always go to the asset path, and KEY files go to the app
                    // download path plus relative_source_path.
                    switch(fileType)
                    {
                        case MAIN:
                        case SEGMENT:
                            if (isMultipartFeed)
                            {
                                newFile = new File(outputPath + fileName);
                                baseDirectory = outputBasePath;
                            }
                            else
                            {
                                newFile = new File(assetPath + fileName);
                                baseDirectory = assetPath;
                            }
                            break;

                        case THUMB:
                            newFile = new File(assetPath + fileName);
                            baseDirectory = assetPath;
                            break;

                        case KEY:
                            newFile = new File(AnaUtils.getAppDownloadPath(p2pManager.getContext()) + relativeSourcePath + fileName);
                            baseDirectory = String.valueOf(AnaUtils.getAppDownloadPath(p2pManager.getContext()));
                            break;

                        default:
                            break;
                    }

                    // The canonical target must lie under the base directory. For example, base
                    // "/a/b" with file name "../c" resolves to "/a/c", which is cancelled with
                    // code 10.
                    if (newFile != null && !isInsideDirectory(newFile, baseDirectory))
                    {
                        String invalidPathMessage = "Invalid file path: " + fileName;
                        P2PUtils.sendPacket(Packet.cancelPacket(invalidPathMessage), outputStream);
                        reportReceiveFailure(peer, contentId, provider, 10, invalidPathMessage);
                        return;
                    }

                    // The length of an existing file is what the ACK reports back to the sender as
                    // bytes already held.
                    if (newFile.exists())
                    {
                        totalBytesRead = newFile.length();
                        Logger.dd("P2PManager:File " + newFile.getName() + "exists,  file length = " + totalBytesRead + ", totalFileLength = " + totalFileLength);
                    }
                    else
                    {
                        P2PUtils.ensureFileExists(newFile);
                        Logger.dd("P2PManager:File " + newFile.getName() + "doesn't exist, totalFileLength = " + totalFileLength);
                    }

                    // When the file already holds at least file_length bytes, the ACK's skip flag
                    // is set and no data follows. For example, an existing 1000-byte file with
                    // file_length 1000 is skipped.
                    if(totalFileLength <= totalBytesRead) //file already written
                    {
                        skipFile = true;
                        Logger.dd("P2PManager:File " + newFile.getName() + "skipped");
                    }

                    //Send ack/nak
                    P2PUtils.sendPacket(Packet.ackPacket(Packet.PacketType.FILE, skipFile, totalBytesRead), outputStream);

                    //read stream now
                    if (!skipFile)
                    {
                        FileOutputStream fileOutputStream = null;

                        int maxBufferSize = 8096;
                        byte[] buffer = new byte[maxBufferSize];
                        // Reset so the count covers only the bytes of this transfer.
                        totalBytesRead = 0;

                        //read the EndOfStreamIdentifier that precedes the file data
                        EndOfStreamIdentifier eosi = EndOfStreamIdentifier.read(inputStream);
                        // A null identifier, or one that marks a packet instead of file data, ends
                        // the session with code 10.
                        if (eosi == null)
                        {
                            errorMessage = "Couldn't read EOSI!";
                            error = 10;

                            reportReceiveFailure(peer, contentId, provider, error, errorMessage);
                            return;
                        }
                        if (eosi.isPacket())
                        {
                            errorMessage = "Following stream not a file";
                            error = 10;

                            reportReceiveFailure(peer, contentId, provider, error, errorMessage);
                            return;
                        }

                        // Read sizes are capped by the bytes remaining so that bytes of the next
                        // packet are never consumed. A 20000-byte file is read in chunks of up to
                        // 8096, 8096 and 3808.
                        long bytesToRead = eosi.getSize();

                        int bytesRead;
                        int byteSize = (bytesToRead >= buffer.length) ? buffer.length : (int) bytesToRead;

                        try
                        {
                            // Opened without append, so any existing content of the file is
                            // replaced by the bytes that follow.
                            fileOutputStream = new FileOutputStream(newFile);

                            Logger.dd("P2PManager:File " + newFile.getName() + " to be written now, bytesToRead = " + bytesToRead);

                            // read may return fewer bytes than requested; the loop continues until
                            // the declared size is used up, the stream ends, or stop() is called.
                            while (isReceiving() && (bytesRead = inputStream.read(buffer, 0, byteSize)) != -1)
                            {
                                fileOutputStream.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;

                                // mp4 progress is a percentage of objectSize; for example, 500000
                                // bytes of 2000000 gives 25.
                                if(objectType.equals("mp4") && fileType == FileAttributes.Type.MAIN) {
                                    // In case of mp4 progress update for each buffer read
                                    p2pManager.fireReceiveProgressEvent(peer, contentId, provider,  (int) ((totalBytesRead * 100) / fileLength));
                                    DownloadStatusUpdater.onFeedDownloadStatus(p2pManager.getContext(), feedId, totalBytesRead, fileLength-totalBytesRead, 0);
                                }
                                bytesToRead -= bytesRead;
                                if (bytesToRead <= 0)
                                    break;
                                byteSize = (bytesToRead >= buffer.length) ? buffer.length : (int) bytesToRead;
                            }
                            // A stream that ends early while still receiving throws here and is
                            // reported as code 10 below. After stop(), a short file is left as it
                            // is and the loop exits further down.
                            if (isReceiving() && bytesToRead > 0)
                                throw new IOException("Stream ended " + bytesToRead + " bytes before the file");

                            Logger.dd("P2PManager:Cumulative bytes read = " + totalBytesRead);

                            // m3u8 progress counts finished segments; for example, 3 of 12
                            // segments gives 25.
                            if(objectType.equals("m3u8")) {
                                if(fileType == FileAttributes.Type.SEGMENT) {
                                    // progress update for each segment completed
                                    segmentsReceived++;
                                    bytesUpdated += newFile.length();
                                    p2pManager.fireReceiveProgressEvent(peer, contentId, provider, segmentsReceived * 100 / numberOfSegments);
                                    DownloadStatusUpdater.onFeedDownloadStatus(p2pManager.getContext(), feedId, bytesUpdated, fileLength-bytesUpdated, 0);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // The inner finally still closes the file, and the outer finally then
                            // releases the session's resources.
                            reportReceiveFailure(peer, contentId, provider, 10, "Exception occurred while receiving file " + newFile.getName() + ", message = " + e.getMessage());
                            return;
                        }
                        finally
                        {
                            if (fileOutputStream != null)
                                fileOutputStream.close();
                        }
                    }
                    else if(objectType.equals("m3u8")) { //If file is already downloaded and file is segment file
                        if(fileType == FileAttributes.Type.SEGMENT) {
                            segmentsReceived++;
                            bytesUpdated += newFile.length();
                            p2pManager.fireReceiveProgressEvent(peer, contentId, provider, segmentsReceived * 100 / numberOfSegments);
                            DownloadStatusUpdater.onFeedDownloadStatus(p2pManager.getContext(), feedId, bytesUpdated, fileLength - bytesUpdated, 0);
                        }

                        // In case of mp4 progress update for currently completed bytes
                    } else if(objectType.equals("mp4") && fileType == FileAttributes.Type.MAIN) {
                        // A skipped mp4 main file counts with its whole existing length.
                        bytesUpdated += newFile.length();
                        p2pManager.fireReceiveProgressEvent(peer, contentId, provider, (int) ((newFile.length() * 100) / fileLength));
                        DownloadStatusUpdater.onFeedDownloadStatus(p2pManager.getContext(), feedId, bytesUpdated, fileLength-bytesUpdated, 0);
                    }

                    // The stop flag is checked after each file as well as before each read.
                    if(!isReceiving())
                        break;
                    if (isLastFile) //end of file reception
                        break;
                }

                Logger.d("P2PManager: After receiving all files, took " + (System.currentTimeMillis() - startTime));

                // Reached with receiving still true only after COMPLETE or the last file.
                if(isReceiving())
                {
                    ContentValues values = new ContentValues();
                    values.put("resourceready", true);
                    values.put("syncPending", 1);
                    values.put("status", 0);
                    // Single-file feeds point sourcePath at the asset path; multipart feeds had
                    // theirs set before the loop.
                    if (!isMultipartFeed)
                        values.put("sourcePath", assetPath);
                    updateFeedRecord(contentId, provider, values);
                    // Reported once the content is recorded as ready, so a listener can use it.
                    p2pManager.fireReceiveTransferCompleteEvent(peer, contentId, provider);
                    DownloadStatusUpdater.onFeedDownloadCompleted(p2pManager.getContext(), feedId, 3);
                }
                else {
                    // Code 11 is not exempt, so reportReceiveFailure first deletes the feed's
                    // files; the record is then marked paused.
                    reportReceiveFailure(peer, contentId, provider, 11, "User cancelled receive");
                    ContentValues values = new ContentValues();
                    values.put("paused", true);
                    values.put("syncPending", 1);
                    values.put("status", 0);
                    updateFeedRecord(contentId, provider, values);
                    DownloadStatusUpdater.onFeedDownloadFailed(p2pManager.getContext(), feedId, 1, "User cancelled");
                }
            }
        }
        catch (Exception e)
        {
            // Errors before the peer is parsed are reported with a null peer, content ID and
            // provider.
            e.printStackTrace();
            reportReceiveFailure(peer, contentId, provider, 10, e.getMessage());
        }
        finally
        {
            // Each stream is closed in its own try so that a failure closing one still closes the
            // other.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            //reset current key - the peer-feed pair
            if(keyUpdatedListener != null) {
                // Runs on every exit, including early returns, so the listener can release the key
                // it approved.
                keyUpdatedListener.onReceiveDone(currentKey);
            }

            // Only removes the entry this session added; an entry owned by a background download
            // stays.
            if(!existingFeedDownloading && feedItem != null) {
                downloadManager.removeFeed(feedItem.getId(), false);
            }
        }
    }//end handle()

    /**
     * Only clears the flag. A read blocked on the socket is not interrupted, so the flag takes
     * effect at the next check or after the 5000 ms read timeout.
     */
    @Override
    public synchronized void stop()
    {
        this.receiving = false;
    }

    /**
     * Synchronized with stop(), so both methods use the same lock when accessing the flag.
     */
    private synchronized boolean isReceiving()
    {
        return receiving;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops a base
     * "/data/app" from matching "/data/application". An IOException from getCanonicalPath reaches
     * handle()'s outer catch.
     */
    private static boolean isInsideDirectory(File file, String basePath) throws IOException
    {
        String base = new File(basePath).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void setListener(PayloadReceiver.OnContentPeerKeyUpdatedListener keyUpdatedListener) {
        this.keyUpdatedListener = keyUpdatedListener;
    }

    /**
     * Finds the feed by content ID and provider, inserts a new row when none exists, and otherwise
     * updates that row by its ID.
     */
    private void updateFeedRecord(String contentId, String contentProvider, ContentValues values)
    {
        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(p2pManager.getContext(), contentId, contentProvider);

        if (anaFeedItem == null)
            p2pManager.getContext().getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, values);
        else {
            p2pManager.getContext().getContentResolver().update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, anaFeedItem.getId()), values, null, null);
        }
    }

    /**
     * Fires the failure event and logs it. If a feed record exists and errorType is not 13 or 14,
     * its files are deleted and the download is marked failed with code 4.
     */
    private void reportReceiveFailure(Peer peer, String contentId, String provider, int errorType, String errorMessage) {
        // The event is fired and logged in every case, whether or not a feed record exists.
        p2pManager.fireReceiveFailedEvent(peer, contentId, provider, errorType, new Throwable(errorMessage));
        Logger.e("P2PManager: Receive failed with error message = " + errorMessage);



        AnaFeedItem anaFeedItem = AnaFeedController.getAnaFeedItemFromContentIdAndProvider(p2pManager.getContext(), contentId, provider);
        // Codes 13 and 14 return here, so content that is already downloaded or being received
        // elsewhere keeps its files.
        if (anaFeedItem == null || errorType == 13 || errorType == 14)
            return;

        AnaFeedController.deleteFeedInFileSystem(p2pManager.getContext(), anaFeedItem, false, false);
        DownloadStatusUpdater.onFeedDownloadFailed(p2pManager.getContext(), anaFeedItem.getId(), 4, errorMessage);
    }
}
