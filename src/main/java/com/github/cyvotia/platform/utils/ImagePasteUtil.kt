package com.github.cyvotia.platform.utils

import com.github.cyvotia.UiKindType
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Utility for handling image paste operations.
 * 
 * Allows pasting images directly into input fields using Ctrl+V or Cmd+V.
 * Images are wrapped in in-memory virtual files and passed to a callback.
 */
internal object ImagePasteUtil {
    /**
     * One logger shared by every listener this object creates.
     */
    private val log: Logger = GitHubLogger(javaClass)
    
    /**
     * Creates a key listener that handles image paste functionality.
     * 
     * @param uiKindType The UI context (prevents usage in edits mode)
     * @param onImagePasted Callback invoked when an image is successfully pasted and saved as temporary file
     * @return KeyListener that intercepts Ctrl+V/Cmd+V and handles image pasting
     */
    fun createImagePasteKeyListener(
        uiKindType: UiKindType,
        onImagePasted: (VirtualFile) -> Unit
    ): KeyListener {
        return object : KeyListener {
            override fun keyTyped(e: KeyEvent?) {
                // Not used
            }
            
            override fun keyPressed(e: KeyEvent?) {
                // Not used
            }
            
            /**
             * Runs on key release; either Ctrl or Meta counts, so both the Windows/Linux and macOS
             * paste shortcuts are caught.
             */
            override fun keyReleased(e: KeyEvent?) {
                if (e == null) return
                // Ctrl+V or Cmd+V, regardless of platform
                val isPasteShortcut = e.keyCode == KeyEvent.VK_V && (e.isControlDown || e.isMetaDown)

                if (isPasteShortcut) {
                    // Returns false when the clipboard holds no usable image. The event is then
                    // left alone so normal text paste still happens.
                    val handled = handleImagePaste(uiKindType, onImagePasted)
                    if (handled) {
                        // Consume the event to prevent default text paste
                        e.consume()
                    }
                }
            }
        }
    }
    
    /**
     * Handles image paste from clipboard.
     * 
     * @param uiKindType The UI context (prevents usage in edits mode)
     * @param onImagePasted Callback for successfully pasted image temporary file
     * @return true if an image was successfully pasted, false otherwise
     */
    private fun handleImagePaste(
        uiKindType: UiKindType,
        onImagePasted: (VirtualFile) -> Unit
    ): Boolean {
        try {
            val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
            // The result can be null when the clipboard is empty.
            val transferable: Transferable? = clipboard.getContents(null)
            
            if (transferable == null) {
                return false
            }
            
            // Check if clipboard contains image data
            if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                return false
            }
            
            // Get image from clipboard
            val imageData = transferable.getTransferData(DataFlavor.imageFlavor)
            // The clipboard may supply a plain Image rather than a BufferedImage, so it is
            // redrawn. Any other object counts as no image.
            val image: BufferedImage? = when (imageData) {
                is BufferedImage -> imageData
                is Image -> convertToBufferedImage(imageData)
                else -> null
            }
            
            if (image == null) {
                return false
            }
            
            // Create temporary file for the pasted image
            val tempFile = createTemporaryImageFile(uiKindType, image)
            
            // Call the callback with the temporary file
            if (tempFile != null) {
                onImagePasted(tempFile)
                log.info("Image pasted successfully and added to context")
                return true
            }
            
            return false
        } catch (e: Exception) {
            log.warn("Failed to paste image: ${e.message}", e)
            return false
        }
    }
    
    /**
     * Converts an Image to BufferedImage.
     */
    private fun convertToBufferedImage(img: Image): BufferedImage? {
        return try {
            if (img is BufferedImage) {
                img
            } else {
                // getWidth/getHeight return -1 while the size is still unknown. The BufferedImage
                // constructor then throws, and the catch below turns that into null.
                val bufferedImage = BufferedImage(
                    img.getWidth(null),
                    img.getHeight(null),
                    BufferedImage.TYPE_INT_ARGB
                )
                val graphics = bufferedImage.createGraphics()
                graphics.drawImage(img, 0, 0, null)
                graphics.dispose()
                bufferedImage
            }
        } catch (e: Exception) {
            log.warn("Failed to convert Image to BufferedImage: ${e.message}", e)
            null
        }
    }
    
    // Separate counters for Agent and Chat modes
    private var agentImageCounter = 1
    /**
     * The counters live in this singleton, so numbering is shared by all inputs of one mode. It
     * starts at 1: the first paste is pasted_image_1.png, the next pasted_image_2.png.
     */
    private var chatImageCounter = 1
    
    /**
     * Creates a temporary image file from a BufferedImage.
     * 
     * @param uiKindType The UI context (prevents usage in edits mode)
     * @param image The image to save to a temporary file
     * @return VirtualFile representing the temporary image file, or null on error
     */
    private fun createTemporaryImageFile(
        uiKindType: UiKindType,
        image: BufferedImage
    ): VirtualFile? {
        return try {
            // Save image as PNG to a byte array
            val baos = ByteArrayOutputStream()
            // The image is encoded to PNG once; the file below serves these bytes from memory.
            ImageIO.write(image, "png", baos)
            val imageBytes = baos.toByteArray()
            
            // Post-increment uses the current number, then advances it. EDITS throws here; the
            // catch below turns that into a null file.
            val counter = when (uiKindType) {
                UiKindType.AGENT -> agentImageCounter++
                UiKindType.CHAT -> chatImageCounter++
                UiKindType.EDITS -> error("EDITS mode is not supported for image pasting")
            }
            
            val fileName = "pasted_image_$counter.png"
            
            // Create a LightVirtualFile with the image content
            object : LightVirtualFile(fileName) {
                override fun getFileType(): FileType {
                    return FileTypeManager.getInstance().getFileTypeByExtension("png")
                }
                
                override fun contentsToByteArray(): ByteArray {
                    return imageBytes
                }
                
                override fun getLength(): Long {
                    return imageBytes.size.toLong()
                }
            }
        } catch (e: Exception) {
            log.warn("Failed to create temporary image file: ${e.message}", e)
            null
        }
    }
    
    /**
     * Resets the image counter for the given UI context.
     */
    fun resetImageCounter(uiKindType: UiKindType) {
        // The next paste in this mode is numbered 1 again. EDITS throws here, and nothing here
        // catches it.
        when (uiKindType) {
            UiKindType.AGENT -> agentImageCounter = 1
            UiKindType.CHAT -> chatImageCounter = 1
            UiKindType.EDITS -> error("EDITS mode is not supported for image pasting")
        }
    }
}
