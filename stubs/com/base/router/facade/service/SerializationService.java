/*
 * Stand-in for the router's serialization service type (looked up, never called).
 */
package com.base.router.facade.service;

public interface SerializationService {
}
