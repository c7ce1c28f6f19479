/*
 * Stand-in for liballjoyn_java, AllJoyn's Java binding library: CTC only loads it, so it is
 * empty. The declaration below keeps this a valid translation unit.
 */
typedef int alljoyn_java_empty;
