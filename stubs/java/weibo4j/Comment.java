/*
 * Stand-in for weibo4j.Comment of Sina's weibo4j SDK, which no registry serves. ShareService and
 * QQWeiboService use it only as a type, so it is empty.
 */
package weibo4j;

public class Comment {
}
