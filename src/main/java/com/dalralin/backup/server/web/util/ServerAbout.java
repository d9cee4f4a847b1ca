package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.web.util.Errortable;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.PublicKey;
import java.util.Enumeration;

/**
 * What a server tells of itself (in the support bundle, and to license
 * activation): its version, product code, licence key status, the hardware
 * address of its network card and its public key, with the errors met while
 * gathering them. Sent between cluster servers.
 */
public class ServerAbout implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Errortable errors = new Errortable();
	private final String serverVersion;
	private final long productCode;
	private final LicenseKeyStatus licenseKeyStatus;
	private final String macAddress;
	private final PublicKey publicKey;

	public ServerAbout() {
		Package p = BUServer.class.getPackage();
		String version = p == null ? null : p.getImplementationVersion();
		this.serverVersion = version == null ? "" : version;
		this.productCode = BUServer.getInstalledProductCode();
		this.licenseKeyStatus = new LicenseKeyStatus();
		this.macAddress = findMacAddress();
		this.publicKey = loadPublicKey();
	}

	/**
	 * @return the public key of the server's key pair, or null when it can't be loaded
	 */
	private PublicKey loadPublicKey() {
		try {
			return CryptoUtils.loadKeyPair().getPublic();
		} catch (CryptoException e) {
			errors.addError("publicKey", e.getMessage());
			return null;
		}
	}

	/**
	 * @return the hardware address of the first network card that has one, as hex pairs
	 */
	private String findMacAddress() {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				byte[] address = ni.getHardwareAddress();
				if (address == null || address.length == 0 || ni.isLoopback()) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < address.length; i++) {
					if (i > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", address[i] & 0xff));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			errors.addError("macAddress", e.getMessage());
			return "";
		}
		errors.addError("macAddress", "No network card with a hardware address.");
		return "";
	}

	public Errortable getErrors() {
		return errors;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public long getProductCode() {
		return productCode;
	}

	public LicenseKeyStatus getLicenseKeyStatus() {
		return licenseKeyStatus;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public String toString() {
		return "version=" + serverVersion + "\nproductCode=" + productCode + "\nmacAddress=" + macAddress
				+ "\nlicenseKeyFile=" + licenseKeyStatus.keyFileExists() + "\nlicenseKeyOK=" + licenseKeyStatus.keyOK()
				+ "\nerrors=" + errors + "\n";
	}
}
