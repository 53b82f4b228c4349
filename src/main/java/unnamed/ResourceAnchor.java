package unnamed;

/**
 * Names this part's classes for a class loader lookup of its images.
 */
final class ResourceAnchor {
}
