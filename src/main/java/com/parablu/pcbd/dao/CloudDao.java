/*
 * Declares reads of every cloud record and of the properties stored for one cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;
import java.util.List;

/**
 * Clouds (tenants) and their stored properties.
 */
public interface CloudDao {

	List<Cloud> getAllClouds();

	CloudProperties getCloudProperties(int cloudId);
}
