/*
 * Creates a NewLocationReceivedUseCase from a HeartbeatConfig.
 */
package com.evnevia.heartbeatsdk;

public interface UseCaseFactory {

    NewLocationReceivedUseCase createPostLocationUseCase(HeartbeatConfig heartbeatConfig);
}
