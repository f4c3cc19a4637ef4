package com.solrodor.knight.code

/**
 * What the scan screen does next: RETRY resumes scanning, COMPLETE returns the scanned text,
 * CANCEL closes without a result.
 */
enum class ScanAction {
    RETRY, COMPLETE, CANCEL
}
