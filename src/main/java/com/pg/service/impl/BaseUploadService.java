package com.pg.service.impl;

/**
 * Base of the backup services.
 */
public abstract class BaseUploadService {
}
