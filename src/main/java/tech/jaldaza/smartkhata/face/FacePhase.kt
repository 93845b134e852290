/*
 * Three face-flow phases, declared in the order LOOK, ASK, LINK.
 */
package tech.jaldaza.smartkhata.face

enum class FacePhase { LOOK, ASK, LINK }
