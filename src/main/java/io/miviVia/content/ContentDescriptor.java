/*
 * Describes one piece of content to hand on. The content comes from either an InputStream or a
 * byte array, with its name, type, ratings, optional thumbnail, timestamps, permissions and
 * distribution policy. Both constructors set the same defaults. whenCreated and lastChanged are
 * read from the OS adapter's clock through the MiviVia singleton, so that instance and its adapter
 * must exist before construction. Every setter returns this for chaining, and the public fields
 * can also be written directly.
 */
package io.miviVia.content;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.policy.DistributionPolicy;

import java.io.InputStream;

public final class ContentDescriptor {

    public String fileName;
    public FileType fileType;
    public InputStream inputStream;
    public byte[] content;
    /**
     * This starts equal to fileName. setFileName later changes only fileName, so the two can drift
     * apart unless setToFileName is also called.
     */
    public String toFileName;

    /**
     * Both content ratings start at U until set.
     */
    public ContentRating fileContentRating = ContentRating.U;
    public byte[] thumbnail;
    public ContentRating thumbnailContentRating = ContentRating.U;

    /**
     * setThumbnail assigns this together with thumbnail, so the two are either both null or both
     * set, unless the fields are written directly.
     */
    public String thumbnailMIMEType;
    /**
     * whenCreated and lastChanged are stamped at construction. creationTime, lastModifiedTime and
     * lastAccessTime below stay 0 until their setters run.
     */
    public long whenCreated;
    public long lastChanged;
    public DistributionPolicy distributionPolicy;
    public RootChunkID rootChunkID;
    public String contentDescription;
    public boolean transferToMyFederation;

    public boolean writePermission;
    public boolean executePermission;

    public long creationTime;
    public long lastModifiedTime;
    public long lastAccessTime;


    /**
     * Stream source: content stays null here, so isInputStream() returns true when the stream is
     * non-null.
     */
    public ContentDescriptor(final String fileName, final FileType fileType, final InputStream inputStream) {
        this.distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
        this.rootChunkID = new RootChunkID();
        this.whenCreated = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
        this.lastChanged = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
        this.contentDescription = "";
        this.transferToMyFederation = false;
        this.writePermission = true;
        this.executePermission = false;
        this.fileName = fileName;
        this.toFileName = fileName;
        this.fileType = fileType;
        this.inputStream = inputStream;
    }

    /**
     * Byte-array source: inputStream stays null, so isInputStream() returns false.
     */
    public ContentDescriptor(final String fileName, final FileType fileType, final byte[] content) {
        this.distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
        this.rootChunkID = new RootChunkID();
        this.whenCreated = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
        this.lastChanged = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
        this.contentDescription = "";
        this.transferToMyFederation = false;
        this.writePermission = true;
        this.executePermission = false;
        this.fileName = fileName;
        this.toFileName = fileName;
        this.fileType = fileType;
        this.content = content;
    }


    /**
     * Only inputStream is checked. If setters leave both a stream and a byte array present, this
     * still reports the stream.
     */
    public boolean isInputStream() {
        return inputStream != null;
    }

    public ContentDescriptor setToFileName(final String toFileName) {
        this.toFileName = toFileName;
        return this;
    }

    /**
     * setCreateTime fills creationTime, which is separate from whenCreated.
     */
    public ContentDescriptor setCreateTime(final long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public ContentDescriptor setLastModifiedTime(final long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        return this;
    }

    public ContentDescriptor setLastAccessTime(final long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
        return this;
    }

    public ContentDescriptor setWritePermission(final boolean writePermission) {
        this.writePermission = writePermission;
        return this;
    }

    public ContentDescriptor setExecutePermission(final boolean executePermission) {
        this.executePermission = executePermission;
        return this;
    }

    public ContentDescriptor setTransferToMyFederation(final boolean value) {
        this.transferToMyFederation = value;
        return this;
    }

    public ContentDescriptor setContentDescription(final String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public ContentDescriptor setDistributionPolicy(final DistributionPolicy distributionPolicy) {
        this.distributionPolicy = distributionPolicy;
        return this;
    }

    public ContentDescriptor setFileName(final String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ContentDescriptor setFileContentRating(final ContentRating fileContentRating) {
        this.fileContentRating = fileContentRating;
        return this;
    }

    /**
     * Replaces the fileType given to the constructor.
     */
    public ContentDescriptor setFileContentType(final FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public ContentDescriptor setWhenCreated(final long whenCreated) {
        this.whenCreated = whenCreated;
        return this;
    }

    public ContentDescriptor setLastChanged(final long lastChanged) {
        this.lastChanged = lastChanged;
        return this;
    }

    public ContentDescriptor setThumbnailContentRating(final ContentRating thumbnailContentRating) {
        this.thumbnailContentRating = thumbnailContentRating;
        return this;
    }

    /**
     * If either argument is null this throws MiviViaException before any field changes, so an
     * earlier thumbnail stays intact.
     */
    public ContentDescriptor setThumbnail(final String thumbnailMIMEType, final byte[] thumbnail) {
        if (null==thumbnailMIMEType || null==thumbnail) {
            throw new MiviViaException("Illegal parameter in setThumbnail, contentType and thumbnail must both be set to non-null values");
        }
        this.thumbnailMIMEType = thumbnailMIMEType;
        this.thumbnail = thumbnail;
        return this;
    }

    /**
     * Neither setInputStream nor setContent clears the other source.
     */
    public ContentDescriptor setInputStream(final InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public ContentDescriptor setContent(final byte [] content) {
        this.content = content;
        return this;
    }

    /**
     * String.getBytes() encodes with the platform default charset, so the bytes can differ between
     * machines for non-ASCII text. A null string throws NullPointerException.
     */
    public ContentDescriptor setContent(final String content) {
        this.content = content.getBytes();
        return this;
    }
}
