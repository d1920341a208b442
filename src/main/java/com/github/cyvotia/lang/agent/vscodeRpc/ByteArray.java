package com.github.cyvotia.lang.agent.vscodeRpc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class to work with byte arrays.
 *
 * <p>This class is not threadsafe. Calling methods from multiple threads will result in undefined behavior.</p>
 */
public class ByteArray {
  static final byte[] EMPTY_ARRAY = new byte[0];

  private int size = 0;
  private byte[] data = EMPTY_ARRAY;

  public ByteArray() {
  }

  /**
   * Adds new data to the end of the stored bytes.
   */
  public void add(byte[] newData) {
    // Every add reallocates and copies all stored bytes, so appending costs time linear in the
    // total size.
    int oldSize = size;
    byte[] oldData = data;
    size += newData.length;
    data = new byte[size];
    System.arraycopy(oldData, 0, data, 0, oldSize);
    System.arraycopy(newData, 0, data, oldSize, newData.length);
  }

  /**
   * Returns a copy of stored data between the given start and end offsets.
   */
  public byte[] getBytes(int startOffset, int endOffset) {
    // Offsets form a half-open range; these checks run only when assertions are enabled.
    assert startOffset >= 0;
    assert startOffset <= endOffset;
    assert endOffset <= size;

    var length = endOffset - startOffset;

    // An empty range returns the shared EMPTY_ARRAY instead of allocating a new array.
    if (length == 0) {
      return EMPTY_ARRAY;
    }

    byte[] copy = new byte[length];
    System.arraycopy(this.data, startOffset, copy, 0, length);

    return copy;
  }

  /**
   * Removes the first bytes from the stored data.
   */
  public void deleteFirst(int length) {
    // Deleting everything drops the buffer without copying; otherwise the tail is copied, e.g.
    // size 10 and length 4 keep 6 bytes.
    if (length == this.size) {
      this.data = EMPTY_ARRAY;
      this.size = 0;
      return;
    }

    var newData = getBytes(length, this.size);
    this.data = newData;
    this.size = newData.length;
  }

  public int size() {
    return this.size;
  }

  /**
   * Creates a string from the stored data between {@code startOffset} and {@code endOffset} using the given {@code charset}.
   */
  public @NotNull String toString(int startOffset, int endOffset, @NotNull Charset charset) {
    assert startOffset >= 0;
    assert startOffset <= endOffset;
    assert endOffset <= size;

    // A multi-byte character cut by either offset is decoded as replacement characters rather than
    // throwing.
    return new String(data, startOffset, endOffset - startOffset, charset);
  }

  /**
   * Creates a {@code String} containing all the data using the given {@code charset}.
   */
  public @NotNull String toString(@NotNull Charset charset) {
    return toString(0, size, charset);
  }

  /**
   * Creates a {@code String} containing all the data as UTF-8 characters.
   */
  @Override
  public @NotNull String toString() {
    return toString(StandardCharsets.UTF_8);
  }

  /**
   * Scans stored data for a byte array and returns the start offset of the query within the current byte array data.
   */
  public int indexOf(byte[] query) {
    // An empty query, or one longer than the stored data, is never found.
    if (query.length == 0 || query.length > size) {
      return -1;
    }

    // Checks every start offset where the query still fits, e.g. size 10 and query length 3 try
    // offsets 0 through 7.
    for (int i = 0; i < size - query.length + 1; i++) {
      boolean found = true;
      for (int j = 0; j < query.length; j++) {
        if (data[i + j] != query[j]) {
          found = false;
          break;
        }
      }
      if (found) {
        return i;
      }
    }
    return -1;
  }

}
