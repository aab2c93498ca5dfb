package com.bribevex.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the engine's cache file store (one per index, Client.indices). Reads a file's
 * stored bytes from main_file_cache.dat through main_file_cache.idx&lt;index&gt; in the given
 * directory: 6-byte index entries (size, first sector) and 520-byte sectors (file id, part,
 * next sector, store id, 512 data bytes). Any missing file or broken chain reads as null.
 */
public final class FileStore {

	private static final int SECTOR = 520;
	private static final int HEADER = 8;

	private final File data;
	private final File index;
	private final int storeId;

	/** The cache's six indices: idx0 to idx5. */
	private static final int INDEX_COUNT = 6;

	/** One store per index of the cache in directory; stores whose files are missing read null. */
	public static FileStore[] openAll(String directory) {
		FileStore[] stores = new FileStore[INDEX_COUNT];
		for (int i = 0; i < INDEX_COUNT; i++) {
			stores[i] = new FileStore(new File(directory), i);
		}
		return stores;
	}

	public FileStore(File directory, int index) {
		this.data = new File(directory, "main_file_cache.dat");
		this.index = new File(directory, "main_file_cache.idx" + index);
		this.storeId = index + 1;
	}

	/** The stored bytes of file id, or null when the store does not hold it. */
	public synchronized byte[] decompress(int id) {
		if (id < 0 || !data.isFile() || !index.isFile()) {
			return null;
		}
		try (RandomAccessFile idx = new RandomAccessFile(index, "r");
				RandomAccessFile dat = new RandomAccessFile(data, "r")) {
			if ((long) id * 6 + 6 > idx.length()) {
				return null;
			}
			byte[] entry = new byte[6];
			idx.seek((long) id * 6);
			idx.readFully(entry);
			int size = u24(entry, 0);
			int sector = u24(entry, 3);
			if (size <= 0 || sector <= 0 || (long) sector * SECTOR > dat.length()) {
				return null;
			}
			byte[] out = new byte[size];
			byte[] block = new byte[SECTOR];
			int read = 0;
			for (int part = 0; read < size; part++) {
				if (sector <= 0 || (long) sector * SECTOR + HEADER > dat.length()) {
					return null;
				}
				int chunk = Math.min(size - read, SECTOR - HEADER);
				dat.seek((long) sector * SECTOR);
				dat.readFully(block, 0, HEADER + chunk);
				int fileId = (block[0] & 0xFF) << 8 | block[1] & 0xFF;
				int filePart = (block[2] & 0xFF) << 8 | block[3] & 0xFF;
				if (fileId != (id & 0xFFFF) || filePart != part || (block[7] & 0xFF) != storeId) {
					return null;
				}
				System.arraycopy(block, HEADER, out, read, chunk);
				read += chunk;
				sector = u24(block, 4);
			}
			return out;
		} catch (IOException e) {
			return null;
		}
	}

	private static int u24(byte[] b, int at) {
		return (b[at] & 0xFF) << 16 | (b[at + 1] & 0xFF) << 8 | b[at + 2] & 0xFF;
	}
}
