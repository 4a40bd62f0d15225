package com.cydevia.platform.internal.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's password encryptor: AES-GCM with a key derived from the passphrase
 * (PBKDF2); the salt and IV travel with the text. Decrypting with another passphrase fails.
 */
public final class PasswordEncryptor {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    @NotNull
    private final char[] passphrase;

    private PasswordEncryptor(@NotNull String passphrase) {
        this.passphrase = passphrase.toCharArray();
    }

    @NotNull
    public static PasswordEncryptor getInstance(@NotNull String passphrase) {
        return new PasswordEncryptor(passphrase);
    }

    @NotNull
    public String encrypt(@NotNull String text) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length).put(salt).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    @NotNull
    public String decrypt(@NotNull String text) {
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(text));
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            data.get(salt).get(iv);
            byte[] encrypted = new byte[data.remaining()];
            data.get(encrypted);
            return new String(cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new RuntimeException("Decryption failed", e);
        }
    }

    @NotNull
    private Cipher cipher(int mode, @NotNull byte[] salt, @NotNull byte[] iv) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(passphrase, salt, 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
