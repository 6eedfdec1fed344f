package io.miviVia.endpoint;

/**
 * Constant order fixes each ordinal(), so add new features at the end if ordinals are stored.
 */
public enum EndpointFeature
{
   passwordRecoveryProvider,
   preventsScreenCapture,
   backupProvider,
   secureVideo,
   secureAudio,
   secureKeyboard,
   starDrop,
   archiver,
   communities
}
