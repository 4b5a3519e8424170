/*
 * Checked IOException subtype that declares no fields, constructors or methods of its own.
 */
package com.velledex.http;

import java.io.IOException;

public final class HttpException extends IOException {
}
