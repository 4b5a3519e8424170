/*
 * Describes one network access point as a client reports it: its type, identifier, cell type,
 * network identifier, optional coordinates and free-form extra text. Jackson fills it through the
 * plain getters and setters, and NetworkAccessPointResult carries a list of these objects.
 * toString gives a one-line dump for logging.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonTypeName("networkAccessPointFromClient")
@JsonDeserialize(as = NetworkAccessPointFromClient.class)

public class NetworkAccessPointFromClient {

	private String apType;
	private String networkAccessPointId;
	private String cellType;
	private String networkId;
	/**
	 * Boxed Double so that a point without a location stays null rather than turning into 0.0,
	 * which would be a real coordinate.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private String moreInfoClient;

	public String getApType() {
		return apType;
	}

	public void setApType(String apType) {
		this.apType = apType;
	}

	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}

	public void setNetworkAccessPointId(String networkAccessPointId) {
		this.networkAccessPointId = networkAccessPointId;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getMoreInfoClient() {
		return moreInfoClient;
	}

	public void setMoreInfoClient(String moreInfoClient) {
		this.moreInfoClient = moreInfoClient;
	}

	@Override
	public String toString() {
		// Renders apType, networkAccessPointId, networkId, latitude, longitude and moreInfoClient
		// as comma-separated key=value pairs. Null fields come out as the text "null" because
		// StringBuilder.append(Object) writes it that way.
		StringBuilder sb = new StringBuilder();
		sb.append("apType=").append(apType).append(", networkAccessPointId=").append(networkAccessPointId).append(", networkId=").append(networkId)
				.append(", latitude=").append(latitude).append(", longitude=").append(longitude).append(", moreInfoClient=").append(moreInfoClient);
		return sb.toString();
	}
}
