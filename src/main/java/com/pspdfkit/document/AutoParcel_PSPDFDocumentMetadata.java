/*
 * Immutable Parcelable holder of eight nullable document metadata strings that implements the
 * abstract getters of PSPDFDocumentMetadata. Instances come from the package-private constructor
 * or from a Parcel through CREATOR. The Parcel constructor reads the values in the same order that
 * writeToParcel writes them. equals accepts any PSPDFDocumentMetadata and compares it field by
 * field through its getters. hashCode mixes the same eight fields, so equal objects of this class
 * get equal hashes.
 */
package com.pspdfkit.document;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

final class AutoParcel_PSPDFDocumentMetadata extends PSPDFDocumentMetadata {

  /**
   * Loader handed to every Parcel.readValue call in the Parcel constructor.
   */
  private static final ClassLoader CLASS_LOADER = AutoParcel_PSPDFDocumentMetadata.class.getClassLoader();

  /**
   * Android calls this to rebuild instances: createFromParcel delegates to the private Parcel
   * constructor, and newArray returns an empty typed array of the requested size.
   */
  public static final Parcelable.Creator<AutoParcel_PSPDFDocumentMetadata> CREATOR
      = new Parcelable.Creator<AutoParcel_PSPDFDocumentMetadata>() {
    @Override
    public final AutoParcel_PSPDFDocumentMetadata createFromParcel(Parcel in) {
      return new AutoParcel_PSPDFDocumentMetadata(in);
    }

    @Override
    public final AutoParcel_PSPDFDocumentMetadata[] newArray(int size) {
      return new AutoParcel_PSPDFDocumentMetadata[size];
    }
  };

  private final String title;
  private final String author;
  private final String subject;
  private final String keywords;
  private final String creator;
  private final String producer;
  private final String creationDate;
  private final String modDate;

  /**
   * Stores each argument as given, without null checks, so any field may be null.
   */
  AutoParcel_PSPDFDocumentMetadata(
      String title,
      String author,
      String subject,
      String keywords,
      String creator,
      String producer,
      String creationDate,
      String modDate) {
    this.title = title;
    this.author = author;
    this.subject = subject;
    this.keywords = keywords;
    this.creator = creator;
    this.producer = producer;
    this.creationDate = creationDate;
    this.modDate = modDate;
  }

  @Nullable
  @Override
  public final String getTitle() {
    return title;
  }

  @Nullable
  @Override
  public final String getAuthor() {
    return author;
  }

  @Nullable
  @Override
  public final String getSubject() {
    return subject;
  }

  @Nullable
  @Override
  public final String getKeywords() {
    return keywords;
  }

  @Nullable
  @Override
  public final String getCreator() {
    return creator;
  }

  @Nullable
  @Override
  public final String getProducer() {
    return producer;
  }

  @Nullable
  @Override
  public final String getCreationDate() {
    return creationDate;
  }

  @Nullable
  @Override
  public final String getModDate() {
    return modDate;
  }

  /**
   * Nulls print as the text "null" through StringBuilder.append, giving for example
   * "PSPDFDocumentMetadata{title=Report, author=null, ...}" with all eight fields in declaration
   * order.
   */
  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder("PSPDFDocumentMetadata{");
    builder.append("title=");
    builder.append(this.title);
    builder.append(", ");
    builder.append("author=");
    builder.append(this.author);
    builder.append(", ");
    builder.append("subject=");
    builder.append(this.subject);
    builder.append(", ");
    builder.append("keywords=");
    builder.append(this.keywords);
    builder.append(", ");
    builder.append("creator=");
    builder.append(this.creator);
    builder.append(", ");
    builder.append("producer=");
    builder.append(this.producer);
    builder.append(", ");
    builder.append("creationDate=");
    builder.append(this.creationDate);
    builder.append(", ");
    builder.append("modDate=");
    builder.append(this.modDate);
    builder.append("}");
    return builder.toString();
  }

  /**
   * The other object may be any PSPDFDocumentMetadata, not only this class, and its values are
   * read through getters. A null field matches only a null value, and a non-null field uses
   * String.equals.
   */
  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PSPDFDocumentMetadata) {
      PSPDFDocumentMetadata that = (PSPDFDocumentMetadata) o;
      return (this.title == null ? that.getTitle() == null : this.title.equals(that.getTitle()))
          && (this.author == null ? that.getAuthor() == null : this.author.equals(that.getAuthor()))
          && (this.subject == null ? that.getSubject() == null : this.subject.equals(that.getSubject()))
          && (this.keywords == null ? that.getKeywords() == null : this.keywords.equals(that.getKeywords()))
          && (this.creator == null ? that.getCreator() == null : this.creator.equals(that.getCreator()))
          && (this.producer == null ? that.getProducer() == null : this.producer.equals(that.getProducer()))
          && (this.creationDate == null ? that.getCreationDate() == null : this.creationDate.equals(that.getCreationDate()))
          && (this.modDate == null ? that.getModDate() == null : this.modDate.equals(that.getModDate()));
    }
    return false;
  }

  /**
   * Each step multiplies by 1000003 and then XORs in the next field's hash, using 0 for null, so
   * field order matters and int overflow wraps silently. With every field null the result is 1
   * multiplied by 1000003 eight times, wrapped to 32 bits.
   */
  @Override
  public final int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (this.title == null) ? 0 : this.title.hashCode();
    h *= 1000003;
    h ^= (this.author == null) ? 0 : this.author.hashCode();
    h *= 1000003;
    h ^= (this.subject == null) ? 0 : this.subject.hashCode();
    h *= 1000003;
    h ^= (this.keywords == null) ? 0 : this.keywords.hashCode();
    h *= 1000003;
    h ^= (this.creator == null) ? 0 : this.creator.hashCode();
    h *= 1000003;
    h ^= (this.producer == null) ? 0 : this.producer.hashCode();
    h *= 1000003;
    h ^= (this.creationDate == null) ? 0 : this.creationDate.hashCode();
    h *= 1000003;
    h ^= (this.modDate == null) ? 0 : this.modDate.hashCode();
    return h;
  }

  /**
   * Reads title, author, subject, keywords, creator, producer, creationDate and modDate in exactly
   * the order writeToParcel writes them; changing one order without the other shifts values into
   * the wrong fields. A non-String entry fails the cast with ClassCastException.
   */
  private AutoParcel_PSPDFDocumentMetadata(Parcel in) {
    this(
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER),
        (String) in.readValue(CLASS_LOADER));
  }

  /**
   * Zero means the flattened content holds no special objects such as file descriptors.
   */
  @Override
  public final int describeContents() {
      return 0;
  }

  /**
   * writeValue stores a type tag with each entry, so null fields round-trip and come back as null
   * through readValue; flags are ignored.
   */
  @Override
  public final void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(this.title);
      dest.writeValue(this.author);
      dest.writeValue(this.subject);
      dest.writeValue(this.keywords);
      dest.writeValue(this.creator);
      dest.writeValue(this.producer);
      dest.writeValue(this.creationDate);
      dest.writeValue(this.modDate);
  }

}
