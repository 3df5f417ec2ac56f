package com.mellavio.cas.pm.service;

import com.mellavio.cas.pm.UserLockedOutException;
import com.mellavio.cas.pm.exception.UserIdException;

/**
 * Service layer for lockout management.
 */
public interface PasswordManagerLockoutService {

    /**
     * Keeps tracks of incorrect responses to security challenges.
     * @param username user to track
     * @throws UserLockedOutException when user exceeds incorrect attempt limit
     */
    void registerIncorrectAttempt(String username) throws UserLockedOutException;

    /**
     * Brute-force attack prevention.
     * @param username user to track
     * @throws UserLockedOutException when user exceeds incorrect attempt limit
     */
    void allowAttempt(String username) throws UserLockedOutException, UserIdException;

    /**
     * Clears incorrect responses in a row.
     * @param username user to clear
     */
    void clearIncorrectAttempts(String username);
}
