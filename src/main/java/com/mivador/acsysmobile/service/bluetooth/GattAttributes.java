package com.mivador.acsysmobile.service.bluetooth;

import java.util.UUID;

/**
 * GATT service, characteristics and notification descriptor of the electronic key.
 */
public class GattAttributes {
	public static final UUID MIVADOR_SERVICE_UUID = UUID.fromString("5a7e0001-4d2c-4b8e-9f31-0c6b2a9d1e40");
	public static final UUID MIVADOR_READ_UUID = UUID.fromString("5a7e0002-4d2c-4b8e-9f31-0c6b2a9d1e40");
	public static final UUID MIVADOR_WRITE_UUID = UUID.fromString("5a7e0003-4d2c-4b8e-9f31-0c6b2a9d1e40");
	// Client Characteristic Configuration descriptor
	public static final UUID MIVADOR_READ_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
