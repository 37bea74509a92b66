package app.scanner.format

/** Where and in which form a device hands on its scans (a device's event sink, a scan's output format). */
interface Transport
