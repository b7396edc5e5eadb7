package com.mivador.acsysmobile.blelck;

import java.util.UUID;

/**
 * GATT service, write characteristic and AES-128 frame key of the level-2 lock.
 */
public class Constant {
	public static final UUID LBS_UUID_SERVICE_OK = UUID.fromString("3c9b0001-7f52-4e1a-b6d4-2e8f5a0c7b19");
	public static final UUID LBS_UUID_WRITE_OK = UUID.fromString("3c9b0002-7f52-4e1a-b6d4-2e8f5a0c7b19");
	public static final byte[] AESKEY = {
			0x2b, 0x7e, 0x15, 0x16, 0x28, (byte) 0xae, (byte) 0xd2, (byte) 0xa6,
			(byte) 0xab, (byte) 0xf7, 0x15, (byte) 0x88, 0x09, (byte) 0xcf, 0x4f, 0x3c };
}
